/*
 * Wraps a servlet response so that an HTML snippet loading the toolbar scripts is injected into
 * the page, and keeps Content-Length in line with the added bytes. Output goes either through
 * writer and stream proxies built here or, once getInjectionManager has been called, through an
 * InjectionManager that measures what is written. Both paths report injection through one shared
 * listener. That listener sets the injected flag and applies any Content-Length that
 * setContentLength deferred. Content-Length headers seen by interceptHeader are parsed and
 * adjusted depending on whether injection has already happened and what the manager measured.
 */
package org.zeroturnaround.jrebel.toolbar;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.http.HttpServletResponseWrapper;
import org.zeroturnaround.javarebel.integration.http.InjectionManager;

public class ToolbarServletResponseWrapper implements HttpServletResponseWrapper {

    protected final static Logger logger = LoggerFactory.getLogger("XRebel");

    private final HttpServletResponse resp;
    private final Licensing.SDKLicenseInfo licInfo;

    // Cache of wrapped writers and output streams
    private final Map<Object, Object> cache = new HashMap<Object, Object>();
    /**
     * Set once getInjectionManager runs; from then on getWriter and getOutputStream pass their
     * argument through unwrapped.
     */
    private boolean managerMade = false;
    private final InjectionManager.InjectionListener listener;
    /**
     * Written by the injection listener, which may fire while writing, and read by
     * setContentLength to choose how to treat a declared length.
     */
    private volatile boolean injected = false;
    private final String toolbarHtml;
    /**
     * UTF-8 byte count rather than character count, because Content-Length counts bytes.
     */
    private final int toolbarHtmlSize;

    private InjectionManager im = null;
    /**
     * Set when a Content-Length arrives before injection; onInjected then writes
     * originalContentLength plus the toolbar size to the response.
     */
    private boolean overwriteContentLength = false;
    private int originalContentLength;

    public ToolbarServletResponseWrapper(Licensing.SDKLicenseInfo licInfo, HttpServletResponse response,
                                         InjectionManager.InjectionListener listener) {
        logger.info("creating ToolbarServletResponseWrapper");
        this.resp = response;
        this.licInfo = licInfo;
        // Local class so that the listener can reach the wrapper's im, flags and response, while
        // still forwarding to the listener passed in.
        class InjectionListenerWrapper implements InjectionManager.InjectionListener {
            private final InjectionManager.InjectionListener underlying;
            public InjectionListenerWrapper(InjectionManager.InjectionListener un) {
                this.underlying = un;
            }
            @Override
            public void onInjected() {
                logger.info("toolbar injected");
                // The measured length is only logged here; the header value written below comes
                // from the deferred originalContentLength.
                int len = im != null ? im.getContentLength() : 0;
                logger.info("Total content length should be " + (len + toolbarHtmlSize));
                injected = true;
                if (overwriteContentLength) {
                    logger.info("Overwriting content length: " + originalContentLength + " += " + toolbarHtml.length());
                    resp.setContentLength(originalContentLength + toolbarHtmlSize);
                }
                if (underlying != null) {
                    underlying.onInjected();
                }
            }
        }
        // This single wrapped listener is given to every proxy and to the injection manager, so
        // all output paths update the same state.
        this.listener = new InjectionListenerWrapper(listener);
        // The snippet is built once per wrapper, so the request id and license data are read at
        // construction time.
        this.toolbarHtml = getToolbarHtml();
        int size = 0;
        // If the encoding lookup failed, size would stay 0 and no toolbar bytes would be added to
        // any length.
        try {
            size = toolbarHtml.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        this.toolbarHtmlSize = size;
    }

    public Object getOutputStream(Object _os) {
        logger.info("getOutputStream()");
        if (managerMade) {
            return _os;
        }
        else {
            logger.info("using OutputStreamProxy");
            ServletOutputStream os = (ServletOutputStream) _os;
            // A null stream gives a null cache hit and skips creation, so null is returned.
            Object proxy = cache.get(os);
            if (proxy == null && os != null) {
                proxy = new ServletOutputStreamProxy(os, toolbarHtml, listener);
                cache.put(os, proxy);
            }
            return proxy;
        }
    }

    public Object getWriter(Object _writer) {
        logger.info("getWriter()");
        if (managerMade) {
            return _writer;
        } else {
            logger.info("using printWriterProxy");
            PrintWriter writer = (PrintWriter) _writer;
            // Same caching as getOutputStream: one PrintWriterProxy per underlying writer, and
            // null when the writer is null.
            Object proxy = cache.get(writer);
            if (proxy == null && writer != null) {
                proxy = new PrintWriterProxy(writer, toolbarHtml, listener);
                cache.put(writer, proxy);
            }
            return proxy;
        }
    }

    public String interceptHeader(String key, String value) {
        logger.info("SetHeader: {} = {}", key, value);
        // Only the exact, case-sensitive name "Content-Length" is adjusted; every other header
        // value is returned unchanged.
        if ("Content-Length".equals(key)) {
            return setContentLength(value);
        }
        else {
            return value;
        }
    }

    /**
     * A non-numeric value is logged and returned as is; a null from the long overload means the
     * value is held back until injection.
     */
    private String setContentLength(String value) {
        try {
            Long len = Long.valueOf(value);
            if (len != null) {
                Long answer = setContentLength(len.longValue());
                if (answer == null) {
                    return null;
                }
                else {
                    return answer.toString();
                }
            }
            return value;
        } catch (NumberFormatException e) {
            logger.error("Failed to set Content-Length", e);
            return value;
        }
    }

    public Long setContentLength(long len) {
        logger.info("set content length: " + len + "; is toolbar injected? " + injected);
        logger.info("IM reports content length: " + (im != null ? im.getContentLength() : null));
        // Already injected through the proxies, with no manager to measure the content, so the
        // given length is passed through unchanged.
        if (injected && im == null) {
            // onInjected passes the original length with the toolbar's size added
            return len;
        } else if (injected) {
            logger.info("write mode: " + (im.isCharMode() ? "char" : "bytes"));
            logger.info("utf8 len: " + im.getContentLengthUtf8());
            int toolbarSize = toolbarHtmlSize;
            // Worked example with a 500-byte toolbar, a measured length of 1000 and a UTF-8 length
            // of 1200: len 1300 gives calculated 1500 > 1300, so 1800 is returned; len 1800 is at
            // least 1700 and is returned as is; len 1600 falls into the last branch and becomes
            // 1700.
            int calculated = im.getContentLength() + toolbarSize;
            if (calculated > len) {
                logger.info("len is small. definitely without toolbar info");
                return len + toolbarSize;
            } else if (len == im.getContentLength()) {
                logger.info("len and measured match. toolbar is not included");
                return len + toolbarSize;
            } else if (len == im.getContentLengthUtf8()) {
                logger.info("len and measured utf8 length match. toolbar is not included");
                return len + toolbarSize;
            } else if (len >= toolbarSize + im.getContentLengthUtf8()) {
                logger.info("Toolbar size is included.");
                return len;
            } else {
                logger.info("len is between the minimum and maximum possible size measured. using larger value");
                return (long) (toolbarSize + im.getContentLengthUtf8());
            }
        } else {
            // Not injected yet: the length is remembered as an int and the caller gets null, so
            // onInjected can set the final value later.
            overwriteContentLength = true;
            originalContentLength = (int) len;
            logger.info("Toolbar not yet injected, will set content length upon injecting");
            return null;
        }
    }

    /**
     * Sets managerMade before creating the manager, so that later getWriter and getOutputStream
     * calls bypass the proxies; a second call replaces the earlier manager after logging an error.
     */
    public InjectionManager getInjectionManager() {
        logger.info("Creating injectionManager");
        managerMade = true;
        if (im != null) {
            logger.error("Injection manager already exists: " + im);
        }
        im = new InjectionManager(toolbarHtml, listener);
        return im;
    }

    private String getToolbarHtml() {
        String id = ToolbarRuntime.currentRequestId();
        String jsScrolling = "";

        // The extra scrolling script is added only when this system property is exactly "true".
        if ("true".equals(System.getProperty("rebel.toolbar.js_scrolling"))) {
            jsScrolling = " <script type='text/javascript'>var __jrJsScrolling = true; </script>\n ";
        }

        // The licensee id is the license e-mail when there is one, otherwise the uid; both values
        // are inserted into the script text unchanged.
        String licensee = "{" +
                "  id: '" + (licInfo.getEMail() != null ? licInfo.getEMail() : licInfo.getUid()) +"'," +
                " name: '" + licInfo.getLicenseeName() + "' " +
                "}";

        // The script URLs are relative, so they resolve against the page's own location.
        StringBuilder buf = new StringBuilder();
        buf.append(" <!-- JRebel Dev Toolbar -->\n" +
                "  <script type='text/javascript' src='a65f4bf22bdd793dca6963ffe7fa0c62/resources/jquery.min.js'></script>\n" +
                "  <script type='text/javascript'>var jrQuery = jQuery.noConflict(true);</script>\n" +
                "  <script type='text/javascript'>var __jrCurrentRequestId=\"" + id + "\";</script>\n " +
                " <script type='text/javascript'>var __jrLicInfo = " + licensee + ";</script>\n " +
                jsScrolling);
        buf.append(" <script type='text/javascript' src='a65f4bf22bdd793dca6963ffe7fa0c62/resources/xr/XRManager.js'></script>\n");
        buf.append(" <!-- JRebel Dev Toolbar end -->\n ");
        return buf.toString();
    }

}
