package org.zeroturnaround.jrebel.toolbar.components;

import com.talnolio.jrebel.gson.Gson;

import java.io.File;
import java.net.URL;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class ResourcesComponent extends ToolbarComponent {

    /**
     * Read once when the component is created; when set, resources come only from this directory
     * and the class path is not used.
     */
    private final String resOverride = System.getProperty("rebel.toolbar.resource_path");

    protected void doHandle(HttpServletRequest req, HttpServletResponse resp, String[] params) throws Exception {

        String resource = null;
        // Path params are joined with slashes; for example ["xr", "XRManager.js"] gives
        // "xr/XRManager.js".
        for (int i = 0; i < params.length; i++) {
            if (i == 0) {
                resource = params[i];
            } else {
                resource = resource + "/" + params[i];
            }
        }

        boolean jsonp = false;
        // The six-character ".jsonp" suffix is removed, so lookup uses the real file name while
        // the output is wrapped for a script callback.
        if (resource.endsWith(".jsonp")) {
            jsonp = true;
            resource = resource.substring(0, resource.length() - 6);
        }

        // A name with a ".." segment is not looked up on the class path at all.
        URL url = hasParentSegment(resource) ? null
                : IntegrationFactory.getInstance().findResource(getClass().getClassLoader(), resource);

        if (resOverride != null) {
            // Canonical paths resolve ".." and links, so the containment check compares real
            // locations; resolving "." against the base gives the directory itself.
            File base = new File(new File(resOverride), ".").getCanonicalFile();
            File file = new File(new File(resOverride), resource).getCanonicalFile();
            // With the override set, this result replaces the class-path lookup; a file outside
            // the base directory gives a 404.
            url = isUnder(base, file) ? file.toURI().toURL() : null;
        }

        if (url == null) {
            resp.setStatus(404);
            resp.getWriter().println("Resource '" + resource + "' not found");
            return;
        }

        // JSONP output is always JavaScript whatever the underlying file type; extensions other
        // than js, css and png get no content type set here.
        if (resource.endsWith(".js") || jsonp) {
            resp.setContentType("text/javascript;charset=UTF-8");
        } else if (resource.endsWith(".css")) {
            resp.setContentType("text/css");
        } else if (resource.endsWith(".png")) {
            resp.setContentType("image/png");
        }

        if (jsonp) {
            byte[] res = IoUtil.getBytesAndClose(url.openStream());
            String buf = new String(res, "UTF-8");
            // Gson's toJson turns the file text into a quoted, escaped string literal. The
            // resource name is placed inside single quotes as it is.
            buf = String.format("__jrToolbar.resourceLoaded('%s', %s);", resource, new Gson().toJson(buf));
            ServletOutputStream out = resp.getOutputStream();
            byte[] bytes = buf.getBytes("UTF-8");
            // Content-Length is set from the complete byte array before anything is written, so it
            // matches the body exactly.
            resp.setContentLength(bytes.length);
            out.write(bytes);
            out.flush();
        } else {
            ServletOutputStream out = resp.getOutputStream();
            byte[] bytes = IoUtil.getBytesAndClose(url.openStream());
            resp.setContentLength(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    /**
     * Splits on both forward and back slashes, so "a\..\b" is caught as well as "a/../b".
     */
    private static boolean hasParentSegment(String resource) {
        for (String segment : resource.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUnder(File base, File file) {
        String basePath = base.getPath();
        // Appending the separator stops a sibling such as /srv/res2/x from counting as inside
        // /srv/res; the base directory itself does not pass this test.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getPath().startsWith(basePath);
    }
}
