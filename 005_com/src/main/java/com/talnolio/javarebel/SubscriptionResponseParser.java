package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

import com.talnolio.javarebel.conf.RebelConfig;

/**
 * Asks the online account service ({@link RebelConfig#getServerHost()}:{@link RebelConfig#getServerPort()},
 * {@code POST /headless/subscription-token}) for the subscription token of an authentication
 * token, and reads its JSON answer.
 */
final class SubscriptionResponseParser {

  /** @return the token answered, or null when no service is configured or it can't be reached */
  static SubscriptionToken requestToken(byte[] authToken) throws IOException {
    String host = RebelConfig.getServerHost();
    if (host == null)
      return null;
    String guid = LicenseServerClient.installationGuid();
    HttpURLConnection conn = (HttpURLConnection) new URL("https://" + host + ":" + RebelConfig.getServerPort() + "/headless/subscription-token").openConnection();
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(10000);
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    OutputStream out = conn.getOutputStream();
    try {
      out.write(("authenticationToken=" + URLEncoder.encode(Base64Codec.encode(authToken), "UTF-8")
          + "&installationGuid=" + URLEncoder.encode(guid, "UTF-8")).getBytes("UTF-8"));
    }
    finally {
      out.close();
    }
    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
    if (in == null)
      return null;
    Object json = JSONValue.parse(new String(IoUtil.getBytesAndClose(in), "UTF-8"));
    return json instanceof JSONObject ? new SubscriptionToken((JSONObject) json, guid) : null;
  }
}
