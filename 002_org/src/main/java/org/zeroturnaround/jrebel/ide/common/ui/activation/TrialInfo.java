/*
 * Immutable snapshot of three trial flags, made by LiveTrialInfo.createTrialInfo and read by
 * TabsController to choose the trial tab content; later changes need a new instance.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

public class TrialInfo {

  private final boolean hasApiAvailable;
  private final boolean hasFootprint;
  private final boolean isTrialExpired;

  public TrialInfo(boolean hasApiAvailable, boolean hasFootprint, boolean isTrialExpired) {
    this.hasApiAvailable = hasApiAvailable;
    this.hasFootprint = hasFootprint;
    this.isTrialExpired = isTrialExpired;
  }

  public boolean isTrialRegistrationAPIAvailable() {
    return hasApiAvailable;
  }

  public boolean hasTrialFootPrint() {
    return hasFootprint;
  }

  public boolean isTrialExpired() {
    return isTrialExpired;
  }
}
