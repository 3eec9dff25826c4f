/*
 * Receives analytics events posted by the toolbar page and forwards them to Analytics under the
 * licensee's id. doHandle accepts only POST requests. It reads a session id from a cookie and
 * gathers every request parameter except "event" into a property map. track then sends an identify
 * call the first time it sees a session id, followed by a track call for the event. The static
 * sessions list is shared by all instances, so each session id is identified at most once per
 * class load. A system property read once at class load can switch all sending off.
 */
package org.zeroturnaround.jrebel.toolbar.components;

import com.talnolio.javarebel.licensing.Licensing;
import com.talnolio.javarebel.licensing.info.AbstractLicenseInfo;
import com.talnolio.javarebel.licensing.info.LicServer2LicenseInfo;
import com.talnolio.javarebel.licensing.info.LocalLicenseLicenseInfo;
import com.talnolio.javarebel.licensing.info.MyJRebelLicenseInfo;
import com.talnolio.jrebel.segmentio.Analytics;
import com.talnolio.jrebel.segmentio.models.EventProperties;
import com.talnolio.jrebel.segmentio.models.Traits;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.LoggerFactory;

public class TrackingComponent extends ToolbarComponent {

  /**
   * Fixed at class initialization and true only when the system property equals exactly "true";
   * any other value, or no value, leaves analytics on.
   */
  private static final boolean disabled;
  /**
   * Session ids that have already been identified; the list only grows and is touched only inside
   * the static synchronized track.
   */
  private static final List<String> sessions = new ArrayList<String>();

  static {
    disabled = "true".equals(System.getProperty("rebel.toolbar.disable_analytics"));
    if (!disabled) logger.info("Enabled analytics");
    else logger.info("Disabled analytics");

  }

  @Override
  protected synchronized void doHandle(HttpServletRequest req, HttpServletResponse resp, String[] params) {
    logger.info("Handling TrackingComponent for request: {}", req);
    // Any other method gets 405 and nothing is tracked.
    if (req.getMethod().equals("POST")) {
      String sessionId = getCookieValue(req, "__jrDevToolbarSessionId");

      String pageId = req.getParameter("pageId");
      String requestId = req.getParameter("requestId");
      String event = req.getParameter("event");
      Map<String, Object> props = new HashMap<String, Object>();
      Enumeration<String> en = req.getParameterNames();
      while(en.hasMoreElements()) {
        String name = en.nextElement();
        // The event name is passed to track separately as the event itself, so it is kept out of
        // the properties.
        if ("event".equals(name)) {
          continue;
        }
        String value = req.getParameter(name);
        // A duration is sent as a number rather than text, e.g. "1250" becomes the Integer 1250.
        if ("duration".equals(name)) {
          int val = Integer.valueOf(value);
          props.put(name, val);
        } else {
          props.put(name, value);
        }
      }
      // Failures while sending are only logged, so the page still receives 200.
      try {
        track(sessionId, pageId, requestId, event, props);
      } catch (Exception e) {
        logger.error(e);
      }
      logger.log("Setting status to 200");
      resp.setStatus(200);
    } else {
      resp.setStatus(405);
    }
    logger.info("Finished TrackingComponent for request: {}", req);
  }

  /**
   * Returns null while licensing is still initializing instead of waiting for it.
   */
  private static AbstractLicenseInfo getLicenseInfo() {
    if (Licensing.isLicensingInitializing()) {
      return null;
    } else {
      return Licensing.getLicenseInfo();
    }
  }

  /**
   * Picks the name field that fits the license kind: the personal name, the organization, or the
   * subscription customer's full name; null info or any other kind yields "unknown".
   */
  private static String getLicenseeName(AbstractLicenseInfo info) {
    if (info == null) {
      return "unknown";
    }
    if (info instanceof LocalLicenseLicenseInfo) {
      return ((LocalLicenseLicenseInfo)info).getName();
    } else if (info instanceof LicServer2LicenseInfo) {
      return ((LicServer2LicenseInfo)info).getOrganization();
    } else if (info instanceof MyJRebelLicenseInfo) {
      return ((MyJRebelLicenseInfo)info).getSubscriptionToken().getCustomerFullName();
    } else {
      return "unknown";
    }
  }


  /**
   * Being static synchronized, all calls from any instance share one class lock over the sessions
   * list, which is a different lock from the instance lock doHandle holds.
   */
  public static synchronized void track(String sessionId, String pageId, String requestId, String event, Map<String,
      Object> properties) {
    if (disabled) {
      logger.log("Skipping sending analytics event " + event);
      return;
    }
    AbstractLicenseInfo license = getLicenseInfo();
    // A null session id skips identify, but the event is still tracked, with a null sessionId
    // property.
    if (sessionId != null && !sessions.contains(sessionId)) {
      sessions.add(sessionId);
      logger.log("sending identify");
      identify(license);
    }
    String userId = license.getUid();
    EventProperties props = new EventProperties();
    if (properties != null) {
      // Caller properties are copied first, so the sessionId, pageId and requestId put below
      // overwrite any entries with the same names.
      props.putAll(properties);
    }
    props.put("sessionId", sessionId);
    if (pageId != null) props.put("pageId", pageId);
    if (requestId != null) props.put("requestId", requestId);
    logger.log(String.format("tracking analytics event %s for %s: %s", event, userId, props));
    Analytics.track(userId, event, props);
  }

  /**
   * Returns the value of the first cookie whose name matches exactly, or null when the request has
   * no cookies or none of them match.
   */
  private String getCookieValue(HttpServletRequest req, String name) {
    Cookie[] cookies = req.getCookies();
    if (cookies == null) {
      return null;
    }
    for (Cookie cookie : cookies) {
      if (cookie.getName().equals(name)) {
        logger.log("Existing toolbar session id: " + cookie.getValue());
        return cookie.getValue();
      }
    }
    return null;
  }

  /**
   * Sends the licensee name, the license type name and, as the version, the specification version
   * of LoggerFactory's package.
   */
  private static void identify(AbstractLicenseInfo lic) {
    logger.log("Identifying user " + getLicenseeName(lic));
    Analytics.identify(lic.getUid(),
        new Traits()
            .put("name", getLicenseeName(lic))
            .put("licence", lic.getType().getName())
            .put("version", LoggerFactory.class.getPackage().getSpecificationVersion())
    );
  }

}
