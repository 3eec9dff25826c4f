package org.zeroturnaround.jrebel.client.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.common.options.FileOption;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The agent's settings as the client sees them: <code>jrebel.properties</code> in the
 * configuration folder, which the agent reads too (the client passes it as
 * <code>-Drebel.properties</code>).
 */
public class JRebelConfiguration {

  public static final String CONFIGURATION_FILE = "jrebel.properties";

  private static JRebelConfiguration defaultConfig;

  private final File file;
  private final Properties properties = new Properties();
  private final Option<Boolean> rebelLog = new Option<Boolean>("rebel.log", Boolean.FALSE);
  private final FileOption logFile;
  private final Option<Integer> preferredLicense = new Option<Integer>("rebel.preferred.license", null);
  private final Option<Integer> offlineLeaseDuration = new Option<Integer>("rebel.license.offline_days", Integer.valueOf(7));
  private final Option<Integer> avgRedeployTime = new Option<Integer>(RebelConf.TURNAROUND_TIME, null);

  public JRebelConfiguration(File file) {
    this.file = file;
    this.logFile = new FileOption("rebel.log.file", new File(file.getParentFile(), "jrebel.log"));
    load();
  }

  /** @return the configuration of the configuration folder, read once */
  public static synchronized JRebelConfiguration getDefault() {
    if (defaultConfig == null)
      defaultConfig = new JRebelConfiguration(new File(getConfigurationDirectory(), CONFIGURATION_FILE));
    return defaultConfig;
  }

  public static File getUserHomeDir() {
    return JRebelCommon.getUserHomeDir();
  }

  public static File getConfigurationDirectory() {
    return JRebelCommon.getUserHomeDir();
  }

  public File getConfigurationFile() {
    return file;
  }

  private void load() {
    if (file.isFile()) {
      InputStream in = null;
      try {
        in = new FileInputStream(file);
        properties.load(in);
      }
      catch (IOException e) {
        // an unreadable file counts as an empty one
      }
      finally {
        if (in != null)
          try {
            in.close();
          }
          catch (IOException ignore) {
          }
      }
    }
    String log = properties.getProperty(rebelLog.getName());
    if (log != null)
      rebelLog.setValue(Boolean.valueOf(log.trim()));
    String logPath = properties.getProperty(logFile.getName());
    if (logPath != null && logPath.trim().length() > 0)
      logFile.setValue(new File(logPath.trim()));
    loadInteger(preferredLicense);
    loadInteger(offlineLeaseDuration);
    loadInteger(avgRedeployTime);
  }

  private void loadInteger(Option<Integer> option) {
    String value = properties.getProperty(option.getName());
    if (value != null) {
      try {
        option.setValue(Integer.valueOf(value.trim()));
      }
      catch (NumberFormatException e) {
        // left unset
      }
    }
  }

  /** Writes the options that have a value, with the file's other properties, to the file. */
  public void save() {
    for (Option<?> option : new Option<?>[] { rebelLog, logFile, preferredLicense, offlineLeaseDuration, avgRedeployTime }) {
      String value = option.getValue() == null ? null : option.getValue().toString();
      if (value != null)
        properties.setProperty(option.getName(), value);
    }
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    }
    catch (IOException e) {
      JRebelClientAdapter.getInstance().error(e);
    }
  }

  /** The agent's debug log switch (<code>rebel.log</code>). */
  public Option<Boolean> rebelLog() {
    return rebelLog;
  }

  /** The agent's log file (<code>rebel.log.file</code>). */
  public FileOption logFile() {
    return logFile;
  }

  /** The licence source the user picked (<code>rebel.preferred.license</code>), null when none. */
  public Option<Integer> preferredLicense() {
    return preferredLicense;
  }

  /** The days an offline seat is taken for (<code>rebel.license.offline_days</code>), 7 by default. */
  public Option<Integer> offlineLeaseDuration() {
    return offlineLeaseDuration;
  }

  /**
   * How long a build and redeploy takes without JRebel, in seconds, as the user estimates it
   * (<code>rebel.turnaround_time</code>, which the agent reads to count the time saved); null when
   * not given.
   */
  public Option<Integer> avgRedeployTime() {
    return avgRedeployTime;
  }

  /** @return a property of the configuration file that has no option of its own, or null */
  public String getCustomProperty(String key) {
    return properties.getProperty(key);
  }

  /** Removes a property of the configuration file and writes the file again, if it had it. */
  public void removeCustomProperty(String key) {
    if (properties.remove(key) != null && file.isFile()) {
      try (OutputStream out = new FileOutputStream(file)) {
        properties.store(out, null);
      }
      catch (IOException e) {
        // the file keeps the property; the value read is gone all the same
      }
    }
  }
}
