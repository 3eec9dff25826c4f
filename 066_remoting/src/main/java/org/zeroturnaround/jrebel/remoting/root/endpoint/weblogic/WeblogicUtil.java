package org.zeroturnaround.jrebel.remoting.root.endpoint.weblogic;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.DefaultRemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.DefaultRemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.JrRemotingRequestCloser;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.RequestInterceptorUtil;

/**
 * Called from WebLogic's patched connection handler: returns the work that answers a remoting
 * request and then ends the connection, or null for any other request.
 */
public class WeblogicUtil {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public static Runnable interceptRemotingRequest(final HttpServletRequest request, final HttpServletResponse response,
                                                  final JrRemotingRequestCloser closer) {
    if (!RequestInterceptorUtil.checkAndLogIsRemotingRequest(request.getMethod(), request.getHeader("x-rebel-id"),
        request.getHeader("x-rebel-stats"), request.getHeader("x-rebel-info"), request.getRequestURI())) {
      return null;
    }
    return new Runnable() {
      public void run() {
        try {
          RemotingIntegrationFactory.getInstance().handle(new DefaultRemotingRequestFacade(request), new DefaultRemotingResponseFacade(response));
        }
        catch (Throwable e) {
          log.error(e);
        }
        finally {
          closer.jrClose();
        }
      }
    };
  }
}
