package org.zeroturnaround.jrebel.remoting.root.endpoint.tomcat;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.DefaultRemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.DefaultRemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.RequestInterceptorUtil;

/**
 * Answers the remoting requests that reach Tomcat's adapter without a matching context.
 */
public class CoyoteHelper {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * @return true when the request was a remoting request and has been answered
   */
  public static boolean service(final Request request, final Response response) {
    if (!RequestInterceptorUtil.checkAndLogIsRemotingRequest(request.getMethod(), request.getHeader("x-rebel-id"),
        request.getHeader("x-rebel-stats"), request.getHeader("x-rebel-info"), request.getRequestURI())) {
      return false;
    }
    try {
      return RemotingIntegrationFactory.getInstance().handle(new DefaultRemotingRequestFacade(request), new DefaultRemotingResponseFacade(response));
    }
    catch (Throwable e) {
      log.error(e);
      return false;
    }
  }
}
