/*
 * Re-reads a properties file into the Properties object that a config source already holds, when
 * the file on disk has changed. Only file: URLs are watched, and checks are rate-limited by a
 * throttler.
 */
package org.zeroturnaround.jrebel.integration.payara.micro;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class PropertiesConfigSourceReloader {

  private final Logger logger = LoggerFactory.getLogger(PayaraMicroPlugin.PRODUCT_PREFIX);
  private final Properties properties;
  private final URL url;
  private final ReRunThrottler throttler = new ReRunThrottler();

  private MonitoredResource monitoredResource;

  public PropertiesConfigSourceReloader(Properties properties, URL url) {
    this.properties = properties;
    this.url = url;

    // Only file URLs get a MonitoredResource; for any other URL the field stays null and
    // reloadIfNeeded never reloads.
    if (ResourceUtils.isFileURL(url)) {
      this.monitoredResource = new MonitoredResource(new FileResource(ResourceUtils.getFile(url)));
    }
  }

  public void reloadIfNeeded() {
    // The throttler is asked before modified(), so a throttled call skips the file check entirely.
    boolean needReload = monitoredResource != null &&
      !throttler.shouldThrottle() &&
      monitoredResource.modified();

    if (needReload) {
      try {
        InputStream inputStream = url.openStream();
        try {
          // load writes the file's entries into the same Properties instance in place, so the
          // config source sees the new values without being rebuilt.
          properties.load(inputStream);
        } finally {
          inputStream.close();
        }
      } catch (Exception e) {
        // A failed reload is logged and the previous values stay in use; the exception is not
        // passed on to the config lookup.
        logger.warn("Failed to reload properties: " + url, e);
      }
    }
  }

}
