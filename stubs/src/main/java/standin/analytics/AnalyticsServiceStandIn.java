// Stand-in: the remote analytics service that the agent's reporting (MixpanelMetrics through its
// HttpMessageBackend) sends its messages to (an outside service, which no registry serves). It
// listens on loopback only, on a free port, keeps the body of each message POSTed to it and
// answers 200. Tests point the reporting's setting (rebel.metrics.url) at getUrl().
package standin.analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AnalyticsServiceStandIn implements AutoCloseable {

  private final HttpServer server;
  /** The body of each message received, in order. */
  public final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

  public AnalyticsServiceStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
          body.write(buf, 0, n);
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post)
          messages.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(post ? 200 : 405, -1);
        exchange.close();
      }
    });
    server.start();
  }

  public String getUrl() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/track";
  }

  public void close() {
    server.stop(0);
  }
}
