package org.zeroturnaround.javarebel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Gives the {@link IDENotifications} in use. The default one posts each notification, as a form
 * (type, level, title, message), to the URL in the "rebel.notification.url" setting that the IDE
 * hands the application; without the setting, notifications go nowhere.
 */
public class IDENotificationsFactory {

  public static final String NOTIFICATION_URL = "rebel.notification.url";

  private static volatile IDENotifications instance = new HttpIDENotifications();

  public static IDENotifications getInstance() {
    return instance;
  }

  public static void setInstance(IDENotifications notifications) {
    instance = notifications;
  }

  static class HttpIDENotifications implements IDENotifications {
    public void notify(String title, String message, IDENotificationLevel level, IDENotificationType type) {
      String url = ConfigurationFactory.getInstance().getProperty(NOTIFICATION_URL);
      if (url == null || url.trim().length() == 0) {
        return;
      }
      try {
        byte[] body = ("type=" + type + "&level=" + level + "&title=" + encode(title) + "&message=" + encode(message))
            .getBytes(StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL(url.trim()).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(2000);
        con.setReadTimeout(2000);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setFixedLengthStreamingMode(body.length);
        OutputStream out = con.getOutputStream();
        try {
          out.write(body);
        }
        finally {
          out.close();
        }
        con.getResponseCode();
        con.disconnect();
      }
      catch (Exception e) {
        LoggerFactory.getInstance().error(e);
      }
    }

    private static String encode(String s) throws Exception {
      return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
  }
}
