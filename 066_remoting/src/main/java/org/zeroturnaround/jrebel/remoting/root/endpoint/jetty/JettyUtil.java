/*
 * Hands a request that passes the remoting check, with its response, to the remoting integration
 * and tells the caller whether it was handled.
 */
package org.zeroturnaround.jrebel.remoting.root.endpoint.jetty;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.RequestInterceptorUtil;

public class JettyUtil {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public static boolean interceptRemotingRequest(String method, String url, RemotingRequestFacade request, RemotingResponseFacade response) {
    // The check sees the HTTP method, the x-rebel-id and x-rebel-stats header values, and the URL.
    if(RequestInterceptorUtil.checkAndLogIsRemotingRequest(method, request.getHeader("x-rebel-id"), request.getHeader("x-rebel-stats"), url)) {
      try {
        RemotingIntegrationFactory.getInstance().handle(request, response);
        return true;
      } catch(Throwable e) {
        // Any failure in handling is logged and falls through, so the caller gets false.
        log.error(e);
      }
    }
    return false;
  }
}
