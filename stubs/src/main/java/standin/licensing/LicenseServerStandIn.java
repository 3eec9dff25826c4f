// Stand-in: the licence server and the online account service that the agent's licensing talks to
// (outside servers, which no registry serves). It listens on loopback only, on a free port, speaks
// their JSON (a "statusCode" per licence server answer, a "resultCode" per subscription answer) and
// ALWAYS refuses: it never leases a seat, signs nothing and gives no token. Tests point the
// licensing's setting (rebel.license_server) at getUrl().
package standin.licensing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenseServerStandIn implements AutoCloseable {

  private final HttpServer server;
  private final String refusal;
  /** "METHOD path" of each request received, in order. */
  public final List<String> requests = new CopyOnWriteArrayList<String>();

  /** @param refusal the licence server's reason to refuse (e.g. SEATS_EXHAUSTED, INVALID_CREDENTIALS) */
  public LicenseServerStandIn(String refusal) throws IOException {
    this.refusal = refusal;
    server = loopback(new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        answer(exchange);
      }
    });
  }

  /** A started HTTP server on loopback, on a free port, that hands each request to the handler. */
  static HttpServer loopback(HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", handler);
    server.start();
    return server;
  }

  /** Answers 200 with the JSON body. */
  static void answerJson(HttpExchange exchange, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  public String getUrl() {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/group";
  }

  private void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    requests.add(exchange.getRequestMethod() + " " + path);
    InputStream in = exchange.getRequestBody();
    while (in.read() != -1) {
      // the request is read and dropped: every answer is a refusal
    }
    String body = path.startsWith("/headless/")
        ? "{\"resultCode\":\"responseStatusInvalidAuthenticationToken\"}"
        : "{\"statusCode\":\"" + refusal + "\",\"statusMessage\":\"refused by the stand-in\"}";
    answerJson(exchange, body);
  }

  public void close() {
    server.stop(0);
  }
}
