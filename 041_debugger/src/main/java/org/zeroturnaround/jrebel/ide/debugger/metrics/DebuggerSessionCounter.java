/*
 * Keeps running debugger session totals in the shared preferences, so they outlast the process:
 * local and remote session counts, total remote session time and total remote requests. Each
 * update reads a snapshot, adds to the stored value and writes the result back in one transaction.
 * getProps reports the totals under metrics keys, and reset removes them once a report has gone
 * out.
 */
package org.zeroturnaround.jrebel.ide.debugger.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Responsible for storing the counts of sessions and meters of sessions.
 */
public class DebuggerSessionCounter {
  /**
   * These preference keys hold the stored totals; the METRICS_KEY names below are the keys
   * getProps reports them under.
   */
  private static final String PREF_REMOTE_SESSION_COUNT = "ide.debugger.remote-session-count";
  private static final String PREF_LOCAL_SESSION_COUNT = "ide.debugger.local-session-count";
  private static final String PREF_REMOTE_SESSION_TIME = "ide.debugger.remote-session-time";
  private static final String PREF_REMOTE_SESSION_REQUESTS_COUNT = "ide.debugger.remote-session-requests-count";

  private static final String METRICS_KEY_REMOTE_SESSION_COUNT = "debugger.remote-session-count";
  private static final String METRICS_KEY_LOCAL_SESSION_COUNT = "debugger.local-session-count";
  private static final String METRICS_KEY_REMOTE_SESSION_TIME = "debugger.remote-session-time";
  private static final String METRICS_KEY_REMOTE_SESSION_REQUESTS_COUNT = "debugger.remote-session-requests-count";

  Map<String, Object> getProps() {
    Map<String, Object> result = new LinkedHashMap<>();
    PreferencesSnapshot prefs = prefs().snapshot();
    // Missing keys read as 0, so a fresh or just-reset store reports all zeros.
    result.put(METRICS_KEY_REMOTE_SESSION_COUNT, prefs.getInt(PREF_REMOTE_SESSION_COUNT, 0));
    result.put(METRICS_KEY_LOCAL_SESSION_COUNT, prefs.getInt(PREF_LOCAL_SESSION_COUNT, 0));
    // Stored in milliseconds but reported in whole seconds, truncated: 90500 ms becomes 90.
    result.put(METRICS_KEY_REMOTE_SESSION_TIME, (int) (prefs.getLong(PREF_REMOTE_SESSION_TIME, 0L) / 1000));
    result.put(METRICS_KEY_REMOTE_SESSION_REQUESTS_COUNT, prefs.getInt(PREF_REMOTE_SESSION_REQUESTS_COUNT, 0));
    return result;
  }

  void reset() {
    // Removing the keys rather than writing 0 lets the getters fall back to their 0 defaults.
    prefs().remove(PREF_REMOTE_SESSION_COUNT);
    prefs().remove(PREF_LOCAL_SESSION_COUNT);
    prefs().remove(PREF_REMOTE_SESSION_TIME);
    prefs().remove(PREF_REMOTE_SESSION_REQUESTS_COUNT);
  }

  public void increaseRemoteSessionCount() {
    increaseSessionCount(PREF_REMOTE_SESSION_COUNT);
  }

  public void increaseLocalSessionCount() {
    increaseSessionCount(PREF_LOCAL_SESSION_COUNT);
  }

  /**
   * Example: a stored 4 becomes 5, and an absent key starts at 0 and becomes 1.
   */
  private void increaseSessionCount(String prefKey) {
    PreferencesSnapshot current = prefs().snapshot();
    PreferencesTransaction tx = new PreferencesTransaction();
    int count = current.getInt(prefKey, 0);
    tx.putInt(prefKey, ++count);
    prefs().run(tx);
  }

  public void addRemoteSessionEndMeters(long sessionTimeMillis, int requestCount) {
    PreferencesSnapshot current = prefs().snapshot();
    PreferencesTransaction tx = new PreferencesTransaction();
    // Both totals are written in one transaction; a 2000 ms session with 3 requests on top of
    // stored 5000 and 10 leaves 7000 and 13.
    tx.putLong(PREF_REMOTE_SESSION_TIME, current.getLong(PREF_REMOTE_SESSION_TIME, 0L) + sessionTimeMillis);
    tx.putInt(PREF_REMOTE_SESSION_REQUESTS_COUNT, current.getInt(PREF_REMOTE_SESSION_REQUESTS_COUNT, 0) + requestCount);
    prefs().run(tx);
  }

  /**
   * Looked up on each call instead of being kept in a field.
   */
  private Preferences prefs() { return PreferencesWrapper.getInstance().getPrefs(); }
}
