/*
 * Decides whether an incoming request is a remoting request and, if so, returns a Runnable that
 * serves it. A null result tells the rewritten server code to continue its normal processing. The
 * check in RequestInterceptorUtil gets the HTTP method, the x-rebel-id, x-rebel-stats and
 * x-rebel-info headers, and the URL. There are two overloads. The first takes objects that already
 * implement the facades; the dispatcher rewrite passes itself for all three roles. The second
 * takes servlet-style request and response objects and wraps them in default facades. In both
 * cases the returned handler logs failures instead of propagating them.
 */
package org.zeroturnaround.jrebel.remoting.root.endpoint.websphere;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.remoting.DefaultRemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.DefaultRemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.JrRemotingRequestCloser;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.RequestInterceptorUtil;

public class WebSphereUtil {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Header values are read through the request facade when this method is called, on the caller's
   * thread, before any handler exists.
   */
  public static Runnable interceptRemotingRequest(String method,
                                                  String url,
                                                  final RemotingRequestFacade request,
                                                  final RemotingResponseFacade response,
                                                  final JrRemotingRequestCloser closer)
  {
    if (RequestInterceptorUtil.checkAndLogIsRemotingRequest(method, request.getHeader("x-rebel-id"), request.getHeader("x-rebel-stats"), request
      .getHeader("x-rebel-info"), url))
    {
      return new Runnable() {
        public void run() {
          // jrClose is always reached, whether or not handle returns normally. Any exception is
          // logged.
          try {
            RemotingIntegrationFactory.getInstance().handle(request, response);
          } catch (Exception e) {
            log.error(e);
          } finally {
            closer.jrClose();
          }
        }
      };
    } else {
      return null;
    }
  }

  /**
   * reqObj is cast immediately, so a request that is not a RebelHttpServletRequest fails in the
   * caller. resObj is cast only inside run. This handler has no closer to call afterwards.
   */
  public static Runnable interceptRemotingRequest(Object reqObj, final Object resObj) {
    final RebelHttpServletRequest request = (RebelHttpServletRequest)reqObj;
    if (RequestInterceptorUtil.checkAndLogIsRemotingRequest(request.getMethod(), request.getHeader("x-rebel-id"), request
      .getHeader("x-rebel-stats"), request
      .getHeader("x-rebel-info"), request.getRequestURI()))
    {
      return new Runnable() {
        public void run() {
          try {
            RemotingIntegrationFactory.getInstance().handle(new DefaultRemotingRequestFacade(request), new DefaultRemotingResponseFacade((RebelHttpServletResponse)resObj));
          } catch (Throwable e) {
            log.error(e);
          }
        }
      };
    } else {
      return null;
    }
  }
}
