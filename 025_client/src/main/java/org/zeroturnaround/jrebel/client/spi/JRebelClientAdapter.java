/*
 * Base of the service provider layer through which the client reaches its host environment:
 * configuration saving, trial data, settings, proxy choice, logging and exception creation. A host
 * installs a concrete adapter by assigning the static instance field. getInstance returns that
 * adapter, or, while none is set, a new wrapper that reads the field reflectively on each call and
 * forwards to whatever adapter is there by then. Callers may therefore keep the result of
 * getInstance in a static field, as MixPanelMetricsUtil does, and still reach an adapter installed
 * later.
 */
package org.zeroturnaround.jrebel.client.spi;

import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URI;
import java.util.Calendar;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class JRebelClientAdapter {

  /**
   * Volatile so that an adapter assigned on one thread is seen by other threads reading through
   * getInstance or the wrapper.
   */
  protected static volatile JRebelClientAdapter instance;

  // make sure that we're picking up our adapter in runtime
  private final static class JRebelSmartWrapper extends JRebelClientAdapter {
    /**
     * getDeclaredField can throw NoSuchFieldException, which is why the constructor declares
     * Exception and getInstance turns it into an Error.
     */
    private final Field field = JRebelClientAdapter.class.getDeclaredField("instance");

    private JRebelSmartWrapper() throws Exception {
    }

    /**
     * On a failed read the stack trace is printed and null is returned, and each forwarding method
     * then falls back to its own default.
     */
    private JRebelClientAdapter getCurrentInstance() {
      try {
        field.setAccessible(true);
        return (JRebelClientAdapter) field.get(null);
      }
      catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    }

    @Override
    public void asyncSaveConfiguration(JRebelConfiguration config) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null)
        theAdapter.asyncSaveConfiguration(config);
    }

    @Override
    public Boolean hasTrialFootstep() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null)
        return theAdapter.hasTrialFootstep();
      return null;
    }

    @Override
    public Calendar getTrialUntil() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null)
        return theAdapter.getTrialUntil();
      return null;
    }

    @Override
    public JRebelClientSettings getClientSettings() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null)
        return theAdapter.getClientSettings();
      // With no adapter installed, the base settings apply: every property lookup gives null and
      // licensing uses the network proxy.
      return new JRebelClientSettings();
    }

    @Override
    public Proxy getProxy(URI uri) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null)
        return theAdapter.getProxy(uri);
      return null;
    }

    @Override
    public boolean isSetupGuideOpened() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      // Reports false when no adapter is installed.
      return theAdapter != null && theAdapter.isSetupGuideOpened();
    }

    @Override
    public Log getLogger(final Class<?> klass) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null)
        return theAdapter.getLogger(klass);
      // Falls back to the base behaviour, a logger from Log.getInstance for the class.
      return super.getLogger(klass);
    }

    @Override
    public Exception newException(final String message) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null)
        return theAdapter.newException(message);
      return super.newException(message);
    }

    @Override
    public String toString() {
      return JRebelSmartWrapper.class.getName() + "[" + getCurrentInstance() + ']';
    }
  }

  public static JRebelClientAdapter getInstance() {
    try {
      // The wrapper is not stored in the field, so each call made while no adapter is set creates
      // a new one, and an assignment made later still takes over.
      return (instance == null) ? new JRebelSmartWrapper() : instance;
    }
    catch (Exception ex) {
      // Wrapped in an Error so that callers, including static initializers, need no checked
      // exception handling.
      throw new Error("Can't get any JRebelClientAdapter instance and generate a fake", ex);
    }
  }

  public abstract void asyncSaveConfiguration(JRebelConfiguration config);

  public Log getLogger(final Class<?> klass) {
    return Log.getInstance(klass);
  }

  public Exception newException(final String message) {
    return new Exception(message);
  }

  /**
   * These helpers log under the adapter class through getLogger, so a subclass that overrides
   * getLogger redirects all of them.
   */
  public void error(Throwable t) {
    getLogger(JRebelClientAdapter.class).error(t);
  }

  public void error(String content) {
    getLogger(JRebelClientAdapter.class).error(content);
  }

  public void info(String content) {
    getLogger(JRebelClientAdapter.class).info(content);
  }

  public void warn(String content) {
    getLogger(JRebelClientAdapter.class).warn(content);
  }

  public void debug(String content) {
    getLogger(JRebelClientAdapter.class).debug(content);
  }

  public abstract JRebelClientSettings getClientSettings();

  public abstract Boolean hasTrialFootstep();

  public abstract Calendar getTrialUntil();

  /**
   * Returns null by default; subclasses override this to supply a proxy for the given URI.
   */
  public Proxy getProxy(URI uri) {
    return null;
  }

  /**
   * Whether the IDE shows its setup guide now; the licensing notifications wait while it does.
   * None is shown by default.
   */
  public boolean isSetupGuideOpened() {
    return false;
  }
}
