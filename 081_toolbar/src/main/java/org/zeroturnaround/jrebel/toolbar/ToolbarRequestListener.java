/*
 * Decides for each servlet request whether to prepare toolbar injection, serve a toolbar API call
 * or do nothing. rawRequest first checks the argument types, then a licensing and kill-date gate
 * that is computed once and cached. Page requests for enabled web applications get a toolbar
 * session cookie, a request wrapper that edits Accept-Encoding and a response wrapper carrying the
 * license info. Requests whose URL holds the REQUEST_KEY path segment are handed to the shared
 * ToolbarRuntime and reported as consumed. The per-application enable decision is cached as a
 * servlet context attribute.
 */
package org.zeroturnaround.jrebel.toolbar;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ToolbarRequestListener implements RequestListener {

  private static final Logger                        logger              = LoggerFactory.getLogger(ToolbarPlugin.PRODUCT_PREFIX);

  /**
   * Parsed with the dd.MM.yyyy pattern; the toolbar is only allowed strictly before midnight of
   * that day in the JVM's default time zone.
   */
  private static final String                        KILL_DATE           = "01.04.2014";

  private static final SecureRandom                  random              = new SecureRandom();

  private final ToolbarRuntime                    toolbar;
  /**
   * One wrapper instance is shared by all requests; the wrapper class keeps no per-request state.
   */
  private final ToolbarServletRequestWrapper      requestProxy        = new ToolbarServletRequestWrapper();
  /**
   * null until the first call of isToolbarAllowed, then the cached answer for the lifetime of this
   * listener.
   */
  private Boolean isAllowed = null;
  /**
   * Set as a side effect of checkLicensing and handed to every response wrapper.
   */
  private Licensing.SDKLicenseInfo licInfo;


  public ToolbarRequestListener(ToolbarRuntime requestHandler) {
    this.toolbar = requestHandler;
  }

  /**
   * Returns true only when a toolbar API call was served here; any exception is logged and
   * answered with false.
   */
  public boolean rawRequest(Object context, Object req, Object resp) {
    try {
      if (!isValid(context, req, resp)) {
        return false;
      }
      if (!isToolbarAllowed()) {
        return false;
      }
      HttpServletRequest request = (HttpServletRequest) req;
      HttpServletResponse response = (HttpServletResponse) resp;

      logger.info("Received http request for: {}", request.getRequestURI().toLowerCase());

      // Page requests are wrapped and then left to the application, so the method returns false
      // right after setup.
      if (doWeWrap(request, (ServletContext) context)) {
        setupToolbarInjection(request, response);
        return false;
      }

      if (response instanceof RebelHttpServletResponse) {
        ((RebelHttpServletResponse)response).addRebelWrapper(null);
      }

      return handlePossibleToolbarRequest(request, response);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    return false;
  }

  private void setupToolbarInjection(HttpServletRequest request, HttpServletResponse response) {
    initJrToolbarUserSession(request, response);

    // wrap the response and request
    if (request instanceof RebelHttpServletRequest) {
      ((RebelHttpServletRequest) request).addRebelWrapper(requestProxy);
    } else {
      logger.info("Not wrapping request: {}", MiscUtil.identityToString(request));
    }
    if (response instanceof RebelHttpServletResponse) {
      ((RebelHttpServletResponse)response).addRebelWrapper(new ToolbarServletResponseWrapper(licInfo, response, null));
    } else {
      logger.info("Not wrapping response: {}", MiscUtil.identityToString(response));
    }
  }

  private boolean handlePossibleToolbarRequest(HttpServletRequest request, HttpServletResponse response) {
    String url = request.getRequestURL().toString();
    // Matching the key with a slash on both sides makes it a whole path segment, which
    // handleToolbarRequest relies on to find its parameters.
    if (url.contains("/" + ToolbarRuntime.REQUEST_KEY + "/")) {
      try {
        toolbar.handleToolbarRequest(request, response);
      } catch (Exception e) {
        logger.error(e);
        // Once the response is committed the status can no longer change, so 500 is only set
        // before that.
        if (!response.isCommitted()) {
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
      // and we consume current request
      return true;
    }
    return false;
  }

  private boolean isValid(Object context, Object req, Object resp) {
    if (!(req instanceof HttpServletRequest && resp instanceof HttpServletResponse)) {
      logger.debug("Non-servlet request with: {} and {}", MiscUtil.identityToString(req), MiscUtil.identityToString(resp));
      return false;
    }
    if (!(context instanceof ServletContext)) {
      logger.debug("Non-Servlet context: {}", MiscUtil.identityToString(context));
      return false;
    }
    return true;
  }

  /**
   * synchronized so concurrent first requests compute and log the decision once; the && means the
   * kill date is not checked when licensing fails.
   */
  private synchronized boolean isToolbarAllowed() {
    if (isAllowed != null) {
      return isAllowed;
    }
    if (checkLicensing() && checkKillDate()) {
      logger.echo("XRebel enabled!");
      isAllowed = true;
    } else {
      logger.echo("XRebel disabled!");
      isAllowed = false;
    }
    return isAllowed;
  }

  private boolean checkLicensing() {
    boolean licensingOk;
    try {
      // On ActivationException licInfo keeps its previous value, which is null on the first call.
      licInfo = LicensingFactory.getInstance().getCurrentLicense();
      licensingOk = licInfo.isValid();
    } catch (Licensing.ActivationException e) {
      licensingOk = false;
    }
    if (!licensingOk) {
      logger.errorEcho("XRebel license not valid!");
    }
    return licensingOk;
  }

  private boolean checkKillDate() {
    try {
      Date killDate = new SimpleDateFormat("dd.MM.yyyy").parse(KILL_DATE);
      boolean killDateOk = System.currentTimeMillis() < killDate.getTime();
      if (!killDateOk) {
        logger.errorEcho("XRebel is expired");
      }
      return killDateOk;
    } catch (ParseException swallow) {
      return false;
    }
  }

  private void initJrToolbarUserSession(HttpServletRequest req, HttpServletResponse resp) {
    if (getCookie(req, "__jrDevToolbarSessionId") == null) {
      // Example: a random value of 0.5 gives the id 0x1.0p-1.
      String sessionId = Double.toHexString(random.nextDouble());
      logger.info("Created toolbar session: {}", sessionId);
      resp.addCookie(new Cookie("__jrDevToolbarSessionId", sessionId));
      // The cookie only comes back on the next request, so the attribute makes the new id visible
      // to the rest of this one.
      req.setAttribute("__jrDevToolbarSessionId", sessionId);
    }
  }

  private Cookie getCookie(HttpServletRequest req, String cookieName) {
    // getCookies returns null, not an empty array, when the request carries no cookies.
    if (req.getCookies() == null) {
      return null;
    }
    // The first cookie with the name wins; later duplicates are ignored.
    for (Cookie cookie : req.getCookies()) {
      if (cookie.getName().equals(cookieName)) {
        logger.debug("Existing toolbar session: {}", cookie.getValue());
        return cookie;
      }
    }
    return null;
  }

  public void beforeRequest() {}

  public void requestFinally() {}


  private boolean doWeWrap(HttpServletRequest request, ServletContext servletContext) throws Exception {
    String uri = request.getRequestURI().toLowerCase();

    // we don't consider the toolbar requests
    if (uri.indexOf(ToolbarRuntime.REQUEST_KEY) != -1) {
      // Toolbar API requests are not wrapped, so rawRequest passes them on to
      // handlePossibleToolbarRequest.
      return false;
    }

    // Strip away the ";jsessionid=.." bit
    if (uri.indexOf(";jsessionid=") > 0) {
      // Stripping must come before the extension test: /app/site.css;jsessionid=ab becomes
      // /app/site.css and is then skipped as a static resource.
      uri = uri.substring(0, uri.indexOf(";jsessionid="));
    }

    String searchUri = uri.toLowerCase();


    if (!(searchUri.endsWith(".css") || searchUri.endsWith(".js") ||
        searchUri.endsWith(".png") || searchUri.endsWith(".jpg") || searchUri.endsWith(".gif") ||
        searchUri.endsWith(".pdf"))) {
      // Anything not ending in one of these static extensions, including paths with no extension,
      // is treated as a page.
      return isEnabledForContext(request, servletContext);
    }
    logger.debug("Skipping non-html resource");
    return false;
  }

  private boolean isEnabledForContext(HttpServletRequest request, ServletContext servletContext) throws Exception {
    // The decision is stored per ServletContext, so once set the predicate list is not run again
    // for that application.
    Boolean enabled = (Boolean) servletContext.getAttribute("_XRebelEnabled");
    if (enabled == null) {
      logger.info("Analyzing servlet context: {}", servletContext.getServletContextName());
      List<WebappMatcher> predicates = new ArrayList<WebappMatcher>();
      predicates.add(new WebappNameMatcher("Welcome to Tomcat"));


      // developer tools

      predicates.add(new WebappNameMatcher("Tomcat Manager Application"));
      predicates.add(new WebappNameMatcher("Tomcat Host Manager Application"));
      predicates.add(new WebappNameMatcher("WebLogic Console"));
      predicates.add(new WebappNameMatcher("isclite"));

      // Enabled by default; the first predicate that matches the context or request disables it
      // and ends the loop.
      enabled = Boolean.TRUE;
      for (WebappMatcher search : predicates) {
        if (search.matches(servletContext, request)) {
          logger.info("Servlet Context matched {}, disabling XRebel", search);
          enabled = Boolean.FALSE;
          break;
        }
      }
      if (enabled) {
        logger.echoPrefix("Started XRebel for application: '" + servletContext.getServletContextName() + "'");
      }
      servletContext.setAttribute("_XRebelEnabled", enabled);
      return enabled;
    } else {
      return enabled;
    }
  }
}
