/*
 * Serves remoting requests on an Undertow exchange. interceptRemotingRequest checks the method,
 * headers and URL. On a match it dispatches a handler to the connection's worker and returns true,
 * which makes the injected code return from `handleRequest`. The handler switches the exchange to
 * blocking mode, adapts it through the private Request and Response facades, and always ends the
 * exchange. The facades hold the same exchange and convert Undertow header types to plain strings.
 */
package org.zeroturnaround.jrebel.remoting.root.endpoint.wildfly;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderValues;
import io.undertow.util.HttpString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.RequestInterceptorUtil;

public class WildflyUtil {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public static boolean interceptRemotingRequest(final HttpServerExchange exchange) {

    // A header that is absent is passed as null instead of calling `get`. Note that the full
    // request URL is passed here, not just the path.
    if (RequestInterceptorUtil.checkAndLogIsRemotingRequest(
      exchange.getRequestMethod().toString(),
      exchange.getRequestHeaders().contains("x-rebel-id") ? exchange.getRequestHeaders().get("x-rebel-id").toString() : null,
      exchange.getRequestHeaders().contains("x-rebel-stats") ? exchange.getRequestHeaders().get("x-rebel-stats").toString() : null,
      exchange.getRequestHeaders().contains("x-rebel-info") ? exchange.getRequestHeaders().get("x-rebel-info").toString() : null,
      exchange.getRequestURL()))
    {
      Runnable runnable = new Runnable() {
        public void run() {
          try {
            // Undertow requires blocking mode before the blocking streams returned by the facades
            // can be used.
            exchange.startBlocking();
            RemotingIntegrationFactory.getInstance().handle(new Request(exchange), new Response(exchange));
          } catch (Throwable e) {
            log.error(e);
          } finally {
            // The exchange is ended even when handling fails, so the client always receives a
            // completed response.
            exchange.endExchange();
          }
        }
      };
      // Dispatching moves the work onto a worker thread and runs it after the current handler call
      // returns.
      exchange.dispatch(exchange.getConnection().getWorker(), runnable);
      return true;
    } else {
      return false;
    }
  }

  private static class Request implements RemotingRequestFacade {

    private HttpServerExchange exchange;

    public Request(HttpServerExchange req) {
      this.exchange = req;
    }

    public String getHeader(String name) {
      HeaderValues headerValue = exchange.getRequestHeaders().get(name);
      // Only the first value of a repeated header is returned; a missing header yields null.
      return headerValue == null ? null : headerValue.element();
    }

    public Enumeration<String> getHeaderNames() {
      Collection<HttpString> headerNames = exchange.getRequestHeaders().getHeaderNames();
      final Enumeration<HttpString> originalEnumeration = Collections.enumeration(headerNames);

      return new Enumeration<String>() {
        public boolean hasMoreElements() {
          return originalEnumeration.hasMoreElements();
        }
        public String nextElement() {
          HttpString nextElement = originalEnumeration.nextElement();
          // Each HttpString name is converted lazily as the caller iterates.
          return nextElement == null ? null : nextElement.toString();
        }
      };
    }

    public InputStream getInputStream() throws IOException {
      return exchange.getInputStream();
    }

  }

  private static class Response implements RemotingResponseFacade {

    private HttpServerExchange exchange;

    Response(HttpServerExchange exchange) {
      this.exchange = exchange;
    }

    public void setHeader(String name, String value) {
      // The header name is converted with tryFromString before it is stored.
      exchange.getResponseHeaders().put(HttpString.tryFromString(name), value);
    }

    public OutputStream getOutputStream() throws IOException {
      return exchange.getOutputStream();
    }
  }

}
