/*
 * Holds a custom plugin jar, its enabled flag, and the `PluginInfo` read from it.
 * `initializeFromFile` must run before `info` is set. Until then `getInfo` returns null and
 * `getLabel` shows the file name.
 */
package org.zeroturnaround.jrebel.client.config;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.IOUtil;

public class CustomPlugin {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CustomPlugin.class);

  public File file;

  public boolean enabled;

  public PluginInfo info;

  public CustomPlugin(File file, boolean enabled) {
    this.file = file;
    this.enabled = enabled;
  }

  /**
   * Returns true only when the file opens and parsing yields non-null info. Any exception is
   * logged and gives false, and the stream is closed in every case.
   */
  public boolean initializeFromFile() {
    InputStream inStream = null;
    try {
      inStream = new FileInputStream(file);
      this.info = PluginUtil.readInfo(inStream, file.getName());
      return info != null;
    } catch (Exception e) {
      log.error(e);
      return false;
    } finally {
      IOUtil.silentClosing(inStream);
    }
  }

  public PluginInfo getInfo() {
    return info;
  }

  /**
   * Prefers the plugin name, then its id, then the file name. For example, info with no name but
   * id `foo` gives `foo`.
   */
  public String getLabel() {
    if (info != null) {
      String name = info.getName();
      String id = info.getId();
      if (name != null) {
        return name;
      } else if (id != null) {
        return id;
      }
    }
    return file.getName();
  }
}
