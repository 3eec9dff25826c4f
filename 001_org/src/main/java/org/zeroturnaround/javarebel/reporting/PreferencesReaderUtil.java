/*
 * Copies preference values into a string map only when a key is present, optionally falling back
 * to a default, and removes preference keys. The multi-key methods do their work inside one
 * prefs.run operation over the current preferences map.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation;

public class PreferencesReaderUtil {

    /**
     * With no default, an absent key leaves the map unchanged.
     */
    public static void fillMapIfPresent(final Map<String, String> map, Preferences prefs, String key) {
        fillMapIfPresent(map, prefs, key, null);
    }

    /**
     * Missing keys are skipped, so any existing map entries for them are kept.
     */
    public static void fillMapIfAnyPresent(final Map<String, String> map, Preferences prefs, final String... keys) {
        prefs.run(new PreferencesOperation() {
            @Override
            protected void execute(PreferencesMap currentMap) {
                for (String key: keys) {
                    String value = currentMap.get(key);
                    if (value != null) {
                        map.put(key, value);
                    }
                }
            }
        });
    }

    /**
     * A stored value wins; the default is used only when the key is absent, and a null default
     * adds nothing.
     */
    public static void fillMapIfPresent(final Map<String, String> map, Preferences prefs, String key, String defaultVal) {
        String clientStatId = prefs.get(key);
        if (clientStatId != null) {
            map.put(key, clientStatId);
        } else if (defaultVal != null) {
            map.put(key, defaultVal);
        }
    }

    /**
     * Every key is removed within the same operation.
     */
    public static void clearKeys(Preferences prefs, final String... keys) {
        prefs.run(new PreferencesOperation() {

            @Override
            protected void execute(PreferencesMap currentMap) {
                for (String key : keys) {
                    currentMap.remove(key);
                }
            }
        });
    }
}
