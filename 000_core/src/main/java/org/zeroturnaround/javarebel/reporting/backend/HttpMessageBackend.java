package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Posts each message as JSON (event, timestamp, properties, and the track-only keys) to the
 * analytics service's address; a reply other than 2xx is an IOException.
 */
public class HttpMessageBackend implements MessageBackend {

  private final String url;

  public HttpMessageBackend(String url) {
    this.url = url;
  }

  public void init() throws IOException {
    if (url == null)
      throw new IOException("No analytics service address set");
  }

  @SuppressWarnings("unchecked")
  public void sendMessage(ReportMessage message) throws IOException {
    JSONObject json = new JSONObject();
    json.put("event", message.getType().name());
    json.put("timestamp", message.getTimestamp());
    Map<String, Object> properties = new LinkedHashMap<String, Object>();
    Map<String, Object> trackOnly = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, Object> e : message.getProperties().entrySet())
      (message.isTrackOnly(e.getKey()) ? trackOnly : properties).put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
    json.put("properties", new JSONObject(properties));
    json.put("track-only", new JSONObject(trackOnly));
    byte[] body = json.toJSONString().getBytes("UTF-8");
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      OutputStream out = conn.getOutputStream();
      out.write(body);
      out.close();
      int code = conn.getResponseCode();
      if (code / 100 != 2)
        throw new IOException("Analytics service answered " + code);
    }
    finally {
      conn.disconnect();
    }
  }
}
