// Stand-in: the trial registration service that the IDE side asks (an outside service, which no
// registry serves). It listens on loopback only, on a free port, answers a "?ping" as the service
// does when it is up ({"status":0}) and ALWAYS refuses a registration: it reads the form's query,
// checks the fields the service needs and answers a non-zero status with the reason, never a
// trial token. Tests point the IDE side's setting (rebel.trial.registration.url) at getUrl().
package standin.licensing;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TrialRegistrationStandIn implements AutoCloseable {

  private final HttpServer server;
  /** The form fields of each registration received, in order. */
  public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<Map<String, String>>();

  public TrialRegistrationStandIn() throws IOException {
    server = LicenseServerStandIn.loopback(new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        answer(exchange);
      }
    });
  }

  public String getUrl() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
        + "/public/api/registrations/add-jrebel-evaluation.php";
  }

  private void answer(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    String body;
    if ("ping".equals(query)) {
      body = "{\"status\":0,\"content\":\"pong\"}";
    }
    else {
      Map<String, String> form = parse(query);
      registrations.add(form);
      String missing = null;
      for (String field : new String[] { "email", "first_name", "last_name", "organization" })
        if (missing == null && (form.get(field) == null || form.get(field).isEmpty() || "null".equals(form.get(field))))
          missing = field;
      body = missing != null ? "{\"status\":-1,\"content\":\"Missing field: " + missing + "\"}"
          : "{\"status\":-2,\"content\":\"No trial registered for " + form.get("email") + ": refused by the stand-in\"}";
    }
    LicenseServerStandIn.answerJson(exchange, body);
  }

  private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
    Map<String, String> form = new HashMap<String, String>();
    if (query != null)
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0)
          form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    return form;
  }

  public void close() {
    server.stop(0);
  }
}
