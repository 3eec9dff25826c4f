package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The dialog's one row of buttons, shared by every activation panel; the panel on display
 * configures them.
 */
public class ActivationPanelButtonManager {
  public final ActivationPanelButton primaryButton = new ActivationPanelButton();
  public final ActivationPanelButton secondaryButton = new ActivationPanelButton();
  public final ActivationPanelButton closeButton = new ActivationPanelButton();

  public ActivationPanelButtonManager() {
    reset();
  }

  /**
   * Hides the primary and secondary buttons and makes the close button a plain Close that does
   * nothing until a panel configures it.
   */
  public void reset() {
    primaryButton.clearActionListeners();
    primaryButton.hideButton();
    secondaryButton.clearActionListeners();
    secondaryButton.hideButton();
    closeButton.configure(ActivationPanelButton.Content.CLOSE, e -> {});
  }
}
