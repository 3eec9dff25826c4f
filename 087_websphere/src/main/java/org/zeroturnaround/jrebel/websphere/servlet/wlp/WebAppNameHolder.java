package org.zeroturnaround.jrebel.websphere.servlet.wlp;

/**
 * The name of the web app being reloaded on the current thread.
 */
public class WebAppNameHolder {

  private static final ThreadLocal<String> webAppName = new ThreadLocal<String>();

  public static void setWebAppName(String name) {
    webAppName.set(name);
  }

  public static String getWebAppName() {
    return webAppName.get();
  }
}
