/*
 * Minimal adapter that installs itself as the shared instance, keeps trial data that callers set,
 * logs to standard output and does not support saving configuration. init always replaces the
 * current adapter, while initIfMissing replaces it only when it is absent or of another type.
 */
package org.zeroturnaround.jrebel.client.spi;

import java.util.Calendar;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.logger.SystemOutLogger;

public class SimpleJRebelClientAdapter extends JRebelClientAdapter {

  /**
   * One logger is shared by every class, since getLogger ignores its argument.
   */
  private final static Log sysoutLogger = new SystemOutLogger(false);

  /**
   * Null until setTrialFootprint is called, so hasTrialFootstep returns null when no value has
   * been set.
   */
  private Boolean trialFootprint;
  private Calendar trialUntil;

  public static void init() {
    instance = new SimpleJRebelClientAdapter();
  }

  public static SimpleJRebelClientAdapter initIfMissing() {
    // Any adapter of another type is replaced, so the cast below holds and getInstance returns
    // this adapter from then on.
    if (instance == null || !(instance instanceof SimpleJRebelClientAdapter)) {
      init();
    }
    return (SimpleJRebelClientAdapter) instance;
  }

  @Override
  public void asyncSaveConfiguration(JRebelConfiguration config) {
    // Saving configuration is not supported here; callers must not rely on it with this adapter.
    throw new UnsupportedOperationException();
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new JRebelClientSettings();
  }

  @Override
  public Boolean hasTrialFootstep() {
    return trialFootprint;
  }

  public void setTrialFootprint(boolean value) {
    trialFootprint = value;
  }

  @Override
  public Calendar getTrialUntil() {
    return trialUntil;
  }

  public void setTrialUntil(Calendar calendar) {
    trialUntil = calendar;
  }

  @Override
  public Log getLogger(final Class<?> klass) {
    return sysoutLogger;
  }

}
