/*
 * Dispatches toolbar API requests to named components, and registers request and session
 * diagnostics providers with the shared diagnostics manager when constructed. handleToolbarRequest
 * takes the URL path segments after REQUEST_KEY, uses the first as the component name and passes
 * all of them to that component. Unknown names get a 404 with the HTML-escaped name in the body.
 * currentRequestId exposes the id of the request that the request info manager reports as current.
 */
package org.zeroturnaround.jrebel.toolbar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.DiagnosticsInfoManager;
import org.zeroturnaround.javarebel.DiagnosticsInfoManagerFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestData;
import org.zeroturnaround.javarebel.RequestInfoManagerFactory;
import org.zeroturnaround.jrebel.toolbar.components.DiagnosticsToolbarComponent;
import org.zeroturnaround.jrebel.toolbar.components.ResourcesComponent;
import org.zeroturnaround.jrebel.toolbar.components.SendFeedbackComponent;
import org.zeroturnaround.jrebel.toolbar.components.ToolbarComponent;
import org.zeroturnaround.jrebel.toolbar.components.TrackingComponent;
import org.zeroturnaround.jrebel.toolbar.components.UpdatesComponent;
import org.zeroturnaround.jrebel.toolbar.providers.RequestDiagnosticsProvider;
import org.zeroturnaround.jrebel.toolbar.providers.session.SessionDataProvider;

public class ToolbarRuntime {

  private static final Logger                        logger              = LoggerFactory.getLogger(ToolbarPlugin.PRODUCT_PREFIX);

  /**
   * Path segment that marks a URL as a toolbar API call.
   */
  public static final String REQUEST_KEY = "a65f4bf22bdd793dca6963ffe7fa0c62";

  /**
   * Keyed by the first URL segment after REQUEST_KEY; filled only in the constructor.
   */
  private final Map<String, ToolbarComponent>        components          = new HashMap<String, ToolbarComponent>();

  public ToolbarRuntime() {
    // now hook up the info manager into Toolbar and create components
    DiagnosticsInfoManager manager = DiagnosticsInfoManagerFactory.getInstance();
    // Providers go into the global manager on each construction; ToolbarPlugin.initialize
    // constructs this class once per class loader.
    manager.addDiagnosticsInfoProvider(new RequestDiagnosticsProvider());
    manager.addDiagnosticsInfoProvider(new SessionDataProvider());
    logger.debug("We have currently " +manager.getDiagnosticsInfoProviders().size() + " diagnosticsinfo providers");
    logger.debug("They are: {}", manager.getDiagnosticsInfoProviders());

    components.put("resources", new ResourcesComponent());
    components.put("track", new TrackingComponent());
    components.put("support", new SendFeedbackComponent());
    components.put("session", new DiagnosticsToolbarComponent("sessionData"));
    components.put("requests", new DiagnosticsToolbarComponent("requestData"));
    components.put("sqlQueries", new DiagnosticsToolbarComponent("SqlQueries"));
    components.put("updates", new UpdatesComponent());
  }

  public void handleToolbarRequest(HttpServletRequest req, HttpServletResponse resp) {
    String[] parts = req.getRequestURL().toString().split("/");
    String[] params = null;
    for (int i = 0; i < parts.length; i++) {
      if (params != null) {
        params[i - parts.length + params.length] = parts[i];
      } else if (REQUEST_KEY.equals(parts[i])) {
        // params is only created once KEY is seen, so the URL must contain KEY as a segment; the
        // caller checks for the slash-wrapped key first.
        params = new String[parts.length - i - 1];
      }
    }
    // split drops trailing empty strings, so a URL ending in the key and a slash leaves params
    // empty and the name null, which leads to the 404 branch.
    String componentName = params.length > 0 ? params[0] : null;

    logger.info("XRebel API request for component: {}, args: {}", componentName, Arrays.toString(params));

    if (componentName != null && components.containsKey(componentName)) {
      ToolbarComponent comp = components.get(componentName);
      // The component gets the full params array, with its own name at index 0.
      comp.handle(req, resp, params);
    } else {
      logger.info("Component not found: {}", componentName);
      resp.setStatus(404);
      try {
        // The name comes from the URL, so it is escaped before being echoed; a null name prints as
        // null.
        resp.getWriter().println("Component '" + escapeHtml(componentName) + "' not found: ");
      } catch (Exception e) {
        logger.error(e);
      }
    }
  }

  /**
   * Replaces the five HTML-special characters with entities, e.g. a<b&'c becomes
   * a&lt;b&amp;&#39;c; null passes through as null.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String currentRequestId() {
    logger.debug("Getting current Request - " + Thread.currentThread());
    RequestData req = RequestInfoManagerFactory.getInstance().getCurrentRequest();
    // null when the request info manager has no current request.
    return req != null ? req.getId() : null;
  }
}
