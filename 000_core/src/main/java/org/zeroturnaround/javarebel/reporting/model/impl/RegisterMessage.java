package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * Registers the user with the analytics service when a licence is activated.
 */
public class RegisterMessage extends StatisticsMessage {

  public RegisterMessage(Licensing.SDKLicenseInfo info, UserMetadata user, JRebelMetadata jrebel) {
    super(MessageType.Register, info, user, jrebel, null);
  }
}
