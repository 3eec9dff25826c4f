/*
 * Serves one diagnostics provider's data as JSON. doHandle looks the provider up by the id given
 * at construction, using this class's class loader, passes it the current request when it
 * implements RequestNeeded, and asks it for info with the path params. crawl turns the resulting
 * DiagnosticsInfo tree into a JSON object, which is written as UTF-8 bytes to the output stream.
 * An unknown provider id still produces a JSON body, holding a single Error entry.
 */
package org.zeroturnaround.jrebel.toolbar.components;

import com.talnolio.jrebel.gson.Gson;
import com.talnolio.jrebel.gson.JsonArray;
import com.talnolio.jrebel.gson.JsonElement;
import com.talnolio.jrebel.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoManagerFactory;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.jrebel.toolbar.RequestNeeded;

public class DiagnosticsToolbarComponent extends ToolbarComponent {

    protected final String providerId;

    public DiagnosticsToolbarComponent(String provider) {
        this.providerId = provider;
    }

    protected void doHandle(HttpServletRequest req, HttpServletResponse resp, String[] params) throws Exception {
        List<DiagnosticsInfo> diagnosticsInfo = executeDiagnosticsInfoProvider(req, params);
        resp.setContentType("application/json");
        writeResponseBody(diagnosticsInfo, resp);
    }

    protected List<DiagnosticsInfo> executeDiagnosticsInfoProvider(HttpServletRequest req, String[] params) {
        logger.debug("Gathering diagnostic info");
        List<DiagnosticsInfo> diagnosticsInfo = new ArrayList<DiagnosticsInfo>();

        DiagnosticsInfoProvider provider = DiagnosticsInfoManagerFactory.getInstance().getProvider(providerId, DiagnosticsToolbarComponent.class.getClassLoader());
        if (provider != null){
            // Providers that need request data get the request before getDiagnosticsInfo is
            // called.
            if (provider instanceof RequestNeeded) {
                ((RequestNeeded)provider).setCurrentRequest(req);
            }
            diagnosticsInfo.add(provider.getDiagnosticsInfo(params));
            logger.debug("Gathering successful");
        } else {
            // For a missing provider the JSON becomes {"Error": "Provider <id> not found"} instead
            // of throwing.
            diagnosticsInfo.add(new DiagnosticsInfo("Error", "Provider " + providerId + " not found"));
        }
        return diagnosticsInfo;
    }

    private void writeResponseBody(List<DiagnosticsInfo> diagnosticsInfo, HttpServletResponse resp) {
        logger.debug("Writing response body");
        try {
            JsonElement data = crawl(diagnosticsInfo);
            byte[] bytes = data.toString().getBytes("UTF-8");
            logger.info("Writing response body. Length: " + bytes.length);
            logger.trace("{}", data);

            ServletOutputStream out = resp.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // Wrapped as unchecked, so ToolbarComponent.handle catches it and answers with status
            // 500.
            throw new RuntimeException("Failed to write response body", e);
        }
    }

    /**
     * Null entries are skipped. Entries with children become nested objects, entries with several
     * values become a JSON array through Gson, and any other entry becomes a single property under
     * its id. For example, two entries with id "a" that both have children produce "a": [{...},
     * {...}]; a third one is appended to the same array.
     */
    private JsonElement crawl(List<DiagnosticsInfo> infos) {
        JsonObject result = new JsonObject();

        for (DiagnosticsInfo info : infos) {
            if (info == null) {
                continue;
            }
            if (info.getChildren().size() > 0) {
                JsonElement old = result.get(info.getId());
                if (old != null) {
                    JsonArray Array;
                    // A second entry with the same id replaces the stored value with an array
                    // holding the old and the new value; later entries are appended to that array.
                    if (old instanceof JsonArray) {
                        Array = (JsonArray)old;
                    } else {
                        Array = new JsonArray();
                        Array.add(old);
                        result.add(info.getId(), Array);
                    }
                    Array.add(crawl(info.getChildren()));
                } else {
                    result.add(info.getId(), crawl(info.getChildren()));
                }
            } else if (info.getValues().size() > 1){
                result.add(info.getId(), new Gson().toJsonTree(info.getValues()));

            } else {
                result.addProperty(info.getId(), info.getValue());
            }
        }
        return result;
    }


}
