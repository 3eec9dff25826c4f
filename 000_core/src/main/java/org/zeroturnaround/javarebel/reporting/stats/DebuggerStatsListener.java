package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Keeps the debugger's use (type "debugger") in the preferences until the statistics are sent.
 */
public class DebuggerStatsListener extends PreferencesStatsListener {

  private static final String TYPE = "debugger";

  public DebuggerStatsListener(Preferences prefs) {
    super(prefs, TYPE);
  }
}
