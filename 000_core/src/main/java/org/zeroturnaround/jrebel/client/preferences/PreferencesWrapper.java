package org.zeroturnaround.jrebel.client.preferences;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * The IDE side's stored settings: the preferences kept in the JRebel home folder (rebel.base,
 * default ~/.jrebel), which the agents that the IDE launches and their licensing share.
 */
public class PreferencesWrapper extends PreferenceAdapterFactory {

  private static final PreferencesWrapper instance = new PreferencesWrapper();

  public static PreferencesWrapper getInstance() {
    return instance;
  }

  /** The store of the home folder as it is set now. */
  @Override
  public Preferences getPrefs() {
    return PreferencesFactory.getInstance(JRebelCommon.getUserHomeDir());
  }
}
