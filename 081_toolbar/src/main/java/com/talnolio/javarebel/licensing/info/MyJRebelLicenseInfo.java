package com.talnolio.javarebel.licensing.info;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

/**
 * A licence from an online account subscription.
 */
public class MyJRebelLicenseInfo extends AbstractLicenseInfo {

  public MyJRebelLicenseInfo(SDKLicenseInfo info) {
    super(info);
  }

  public SubscriptionToken getSubscriptionToken() {
    return new SubscriptionToken();
  }

  /** The subscription's holder. */
  public class SubscriptionToken {
    public String getCustomerFullName() {
      return info.getLicenseeName();
    }
  }
}
