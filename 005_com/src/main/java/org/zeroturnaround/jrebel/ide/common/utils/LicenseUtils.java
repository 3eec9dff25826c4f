package org.zeroturnaround.jrebel.ide.common.utils;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Licensing checks of the IDE side that take a status which may be missing.
 */
public class LicenseUtils {

  /** Whether the status tells that the license server could not be reached; false for null. */
  public static boolean isLicenseServerConnectionFailure(@Nullable LicensingStatus status) {
    return status != null && status.isLicenseServerConnectionFailure();
  }
}
