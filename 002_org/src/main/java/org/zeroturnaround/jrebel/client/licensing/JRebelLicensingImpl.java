package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;

/**
 * The IDE panels' view of the licensing the IDE watches: the last status the {@link Watcher} has
 * and the installation's id from its license.
 */
public class JRebelLicensingImpl {

  public LicensingStatus getLicensingStatus() {
    return Watcher.getLastLicensingStatus();
  }

  /** @return the guid of the current license, or null while there is none. */
  public String getGuid() {
    Licensing.SDKLicenseInfo license = Watcher.getLastLicensingInfo();
    return license == null ? null : license.getGuid();
  }
}
