package org.zeroturnaround.javarebel.reporting.model.builder;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * Builds a message when it is about to be sent, so it carries the values of that moment. A builder
 * implements one of the two forms: build() where it holds what the message needs itself, or the
 * form that takes the licence and metadata of the {@code Metrics} that sends it.
 */
public interface MessageBuilder {

  default ReportMessage build() {
    throw new UnsupportedOperationException(getClass().getName() + " builds with the sender's licence and metadata");
  }

  default ReportMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata, JRebelMetadata jrMetadata) {
    return build();
  }
}
