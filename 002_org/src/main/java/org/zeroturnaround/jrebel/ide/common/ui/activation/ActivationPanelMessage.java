package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * A line shown at the bottom of an activation panel: progress, or the error of a licensing status.
 */
public class ActivationPanelMessage {

  public enum Type {
    IN_PROGRESS, INFO, ERROR
  }

  private final String text;
  private final Type type;

  public ActivationPanelMessage(String text, Type type) {
    this.text = text;
    this.type = type;
  }

  /** The status's error, or else its (pending) activation's message. */
  public ActivationPanelMessage(LicensingStatus status) {
    this(status.hasError() ? status.errorMessage.getText() : status.getActivationStatus().getMessage(),
        status.hasError() ? Type.ERROR : Type.INFO);
  }

  public String getText() {
    return text;
  }

  public Type getType() {
    return type;
  }

  @Override
  public String toString() {
    return type + ": " + text;
  }
}
