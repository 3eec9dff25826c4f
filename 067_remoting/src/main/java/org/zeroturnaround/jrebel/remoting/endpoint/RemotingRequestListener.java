/*
 * Intercepts raw servlet requests and passes those carrying remoting markers to the remoting
 * integration. Requests of the wrong wrapper types, requests failing the header check, and any
 * thrown error all fall through by returning false.
 */
package org.zeroturnaround.jrebel.remoting.endpoint;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.remoting.DefaultRemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.DefaultRemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.RequestInterceptorUtil;

public class RemotingRequestListener extends RequestListenerAdapter {

  private static final Logger log = LoggerFactory.getLogger("Remoting");

  public RemotingRequestListener() {
    super(Integer.MAX_VALUE - 10);
  }

  @Override
  public boolean rawRequest(Object ctx, Object req, Object resp) {
    try {
      if (!(req instanceof RebelHttpServletRequest) || !(resp instanceof RebelHttpServletResponse)) {
        // Wrong object types are only logged, and the method goes on to return false.
        RequestInterceptorUtil.logInvalidRequestResponseObjectTypes(req, resp);
      } else {
        RebelHttpServletRequest request = (RebelHttpServletRequest) req;
        RebelHttpServletResponse response = (RebelHttpServletResponse) resp;
        // The HTTP method, the three x-rebel headers and the full request URL together decide
        // whether this is a remoting call.
        if (RequestInterceptorUtil.checkAndLogIsRemotingRequest(request.getMethod(), request.getHeader("x-rebel-id"),
            request.getHeader("x-rebel-stats"), request.getHeader("x-rebel-info"), request.getRequestURL().toString())) {
          // The integration's own result is returned as is.
          return RemotingIntegrationFactory.getInstance().handle(new DefaultRemotingRequestFacade(request), new DefaultRemotingResponseFacade(response));
        }
      }
    } catch (Throwable e) {
      // Catching Throwable keeps remoting failures from propagating out of the listener.
      log.error(e);
    }
    return false;
  }

}
