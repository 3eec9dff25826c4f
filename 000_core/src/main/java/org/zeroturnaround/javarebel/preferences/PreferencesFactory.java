package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the {@link Preferences} kept in a folder (in its file "jrebel.prefs"), one instance per
 * folder.
 */
public class PreferencesFactory {

  public static final String FILE_NAME = "jrebel.prefs";

  private static final Map<File, Preferences> instances = new HashMap<File, Preferences>();

  public static synchronized Preferences getInstance(File dir) {
    File file = new File(dir, FILE_NAME).getAbsoluteFile();
    Preferences prefs = instances.get(file);
    if (prefs == null) {
      dir.mkdirs();
      prefs = new FilePreferences(file);
      instances.put(file, prefs);
    }
    return prefs;
  }
}
