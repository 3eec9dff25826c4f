package com.talnolio.javarebel.licensing;

import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

import com.talnolio.javarebel.licensing.info.AbstractLicenseInfo;
import com.talnolio.javarebel.licensing.info.LicServer2LicenseInfo;
import com.talnolio.javarebel.licensing.info.LocalLicenseLicenseInfo;
import com.talnolio.javarebel.licensing.info.MyJRebelLicenseInfo;

/**
 * The agent's current licence, seen by the kind of source that gave it.
 */
public final class Licensing {

  private static volatile boolean initializing;

  private Licensing() {
  }

  /** @return true while {@link #getLicenseInfo()} is reading the licence chain */
  public static boolean isLicensingInitializing() {
    return initializing;
  }

  /** @return the current licence, or the one an activation error tells of (null when none) */
  public static AbstractLicenseInfo getLicenseInfo() {
    SDKLicenseInfo info;
    initializing = true;
    try {
      info = LicensingFactory.getInstance().getCurrentLicense();
    }
    catch (ActivationException e) {
      info = e.getLicenseInfo();
    }
    finally {
      initializing = false;
    }
    if (info == null) {
      return null;
    }
    switch (info.getLicenseSource()) {
      case SDKLicenseInfo.LICENSE_SOURCE_FILE:
        return new LocalLicenseLicenseInfo(info);
      case SDKLicenseInfo.LICENSE_SOURCE_LSERVER2:
        return new LicServer2LicenseInfo(info);
      case SDKLicenseInfo.LICENSE_SOURCE_MYJREBEL:
        return new MyJRebelLicenseInfo(info);
      default:
        return new AbstractLicenseInfo(info) {};
    }
  }
}
