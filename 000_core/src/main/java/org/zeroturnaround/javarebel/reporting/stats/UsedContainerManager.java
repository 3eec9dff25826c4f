package org.zeroturnaround.javarebel.reporting.stats;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Keeps the containers the agent ran in (items of type "container-id": type, version, main class
 * and jar, URL-encoded and space-separated) in the preferences, one line each.
 */
public class UsedContainerManager {

  private static final String KEY = "used-containers";

  private final Preferences prefs;

  public UsedContainerManager(Preferences prefs) {
    this.prefs = prefs;
  }

  public StatisticsCollector.ItemAddedListener createListener() {
    return new StatisticsCollector.ItemAddedListener() {
      public void itemAdded(String key, String value) {
        synchronized (UsedContainerManager.this) {
          String all = prefs.get(KEY, "");
          if (!("\n" + all + "\n").contains("\n" + value + "\n"))
            prefs.put(KEY, all.length() == 0 ? value : all + "\n" + value);
        }
      }

      public String getType() {
        return "container-id";
      }
    };
  }

  public synchronized void clearUsedContainers() {
    prefs.remove(KEY);
  }

  /** One entry per container: its decoded fields. */
  public synchronized String[][] getUsedContainers() {
    List<String[]> result = new ArrayList<String[]>();
    for (String line : prefs.get(KEY, "").split("\n")) {
      if (line.length() == 0)
        continue;
      String[] fields = line.split(" ", -1);
      for (int i = 0; i < fields.length; i++) {
        try {
          fields[i] = URLDecoder.decode(fields[i], "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
          throw new IllegalStateException(e);
        }
      }
      result.add(fields);
    }
    return result.toArray(new String[0][]);
  }
}
