package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

import com.talnolio.licensing.UserLicense;

/**
 * A place a licence file may be.
 */
abstract class LicenseFileEntry {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  /** @return the licence in the file, or null when there is none to read */
  abstract UserLicense loadLicense();

  static final class LicenseFileLocation extends LicenseFileEntry {
    private final File file;

    LicenseFileLocation(String path) {
      this.file = path == null ? null : new File(path);
    }

    LicenseFileLocation(File dir, String name) {
      this.file = dir == null ? null : new File(dir, name);
    }

    @Override
    UserLicense loadLicense() {
      if (file == null || !file.isFile())
        return null;
      try {
        LOG.info("Reading license file {}", file);
        return UserLicense.load(file);
      }
      catch (Exception e) {
        LOG.warn("Can't read license file {}: {}", file, e);
        return null;
      }
    }
  }
}
