package org.zeroturnaround.jrebel.websphere.common;

/**
 * The application being started on the current thread. Patched deploy methods set it before the
 * server creates the application's web apps and beans, and clear it afterwards, so those objects
 * can find their application.
 */
public class RebelStartupContext {

  private static final ThreadLocal<RebelApplication> application = new ThreadLocal<RebelApplication>();

  public static void setApplication(RebelApplication app) {
    application.set(app);
  }

  /**
   * @return the application being started on this thread
   * @throws IllegalStateException when no application is being started on this thread
   */
  public static RebelApplication getApplication() {
    RebelApplication app = application.get();
    if (app == null)
      throw new IllegalStateException("No WebSphere application is being started on this thread");
    return app;
  }

  public static RebelApplication getApplicationOrNull() {
    return application.get();
  }
}
