package org.zeroturnaround.jrebel.remoting.root.endpoint.tomcat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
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
      return RemotingIntegrationFactory.getInstance().handle(new RemotingRequestFacade() {
        public String getHeader(String name) {
          return request.getHeader(name);
        }

        public Enumeration getHeaderNames() {
          return request.getHeaderNames();
        }

        public InputStream getInputStream() throws IOException {
          return request.getInputStream();
        }
      }, new RemotingResponseFacade() {
        public void setHeader(String name, String value) {
          response.setHeader(name, value);
        }

        public OutputStream getOutputStream() throws IOException {
          return response.getOutputStream();
        }
      });
    }
    catch (Throwable e) {
      log.error(e);
      return false;
    }
  }
}
