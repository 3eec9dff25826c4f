package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.JRebel;

/**
 * The bootstrap jars generated before, by key, kept in <code>bootstrap.cache</code> in the
 * bootstrap cache folder of the JRebel, so that they outlive the IDE.
 */
class BootstrapCache {

  static final String CACHE_FILE = "bootstrap.cache";

  private final File file;

  BootstrapCache(JRebel jrebel) {
    this.file = new File(jrebel.getBootstrapCacheDir(), CACHE_FILE);
  }

  boolean containsKey(BootstrapKey key) {
    return load().containsKey(key.toString());
  }

  String get(BootstrapKey key) {
    return load().getProperty(key.toString());
  }

  synchronized void put(BootstrapKey key, String bootstrapPath) {
    Properties props = load();
    props.setProperty(key.toString(), bootstrapPath);
    file.getParentFile().mkdirs();
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        props.store(out, "bootstrap jars by agent version and java executable");
      }
      finally {
        out.close();
      }
    }
    catch (IOException e) {
      // not cached: the next call generates the jar again
    }
  }

  private Properties load() {
    Properties props = new Properties();
    if (file.isFile()) {
      try {
        InputStream in = new FileInputStream(file);
        try {
          props.load(in);
        }
        finally {
          in.close();
        }
      }
      catch (IOException e) {
        // an unreadable cache is an empty one
      }
    }
    return props;
  }
}
