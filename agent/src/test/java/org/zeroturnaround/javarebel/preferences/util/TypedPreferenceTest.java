package org.zeroturnaround.javarebel.preferences.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation;

/**
 * Typed settings are kept as text: one never stored, or stored as text of another type, reads as
 * the default asked with, and only a stored one is present; a count grows from its default.
 */
public class TypedPreferenceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void defaultUnlessStoredAsTheType() {
    final Preferences prefs = PreferencesFactory.getInstance(tmp.getRoot());
    PreferenceAdapterFactory typed = new PreferenceAdapterFactory() {
      public Preferences getPrefs() { return prefs; }
    };
    LongPreference time = typed.getLongPref("time", null);
    assertNull(time.getValue());
    assertFalse(time.isPresent());
    time.setValue(42L);
    assertEquals("42", prefs.get("time"));
    assertEquals(Long.valueOf(42), typed.getLongPref("time", 0L).getValue());
    prefs.put("time", "soon");
    assertEquals(Long.valueOf(7), typed.getLongPref("time", 7L).getValue());
    assertTrue(time.isPresent());

    IntegerPreference count = typed.getIntegerPref("count", 5);
    count.increment();
    count.increment();
    assertEquals("7", prefs.get("count"));
    count.setValue(null);
    assertFalse(count.isPresent());
    assertEquals(Boolean.TRUE, typed.getBooleanPref("count", true).getValue());
  }

  /** A transaction that fails after changing a setting leaves the stored setting as it was. */
  @Test
  public void failedTransactionIsNotStoredLater() {
    Preferences prefs = PreferencesFactory.getInstance(tmp.getRoot());
    prefs.put("a", "1");
    try {
      prefs.run(new PreferencesOperation() {
        protected void execute(PreferencesMap map) {
          map.put("a", "2");
          throw new IllegalStateException("fails");
        }
      });
      fail();
    }
    catch (RuntimeException expected) {
    }
    prefs.put("b", "1");
    assertEquals("1", prefs.get("a"));
  }
}
