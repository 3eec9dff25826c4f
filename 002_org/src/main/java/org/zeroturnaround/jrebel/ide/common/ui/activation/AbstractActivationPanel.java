package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;

/**
 * A tab of the activation dialog. It shows messages in its own message label and, when displayed,
 * configures the dialog's shared buttons.
 */
public abstract class AbstractActivationPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  protected final ActivationPanelButtonManager buttonManager;

  protected AbstractActivationPanel(ActivationPanelButtonManager buttonManager) {
    this.buttonManager = buttonManager;
  }

  protected abstract JLabel getMessageLabel();

  protected abstract void updateButtons();

  public abstract void setFormEnabled(boolean state);

  /** Lets a panel rewrite a server message before it is shown. */
  protected String processMessage(String message) {
    return message;
  }

  /** Called by the dialog whenever this panel becomes the one on display. */
  public void onPanelDisplayed() {
    updateButtons();
  }

  /**
   * Shows the message; the form is disabled while an activation is in progress and enabled again
   * by any other message.
   */
  public void showMessage(ActivationPanelMessage message) {
    JLabel label = getMessageLabel();
    boolean inProgress = message.getType() == ActivationPanelMessage.Type.IN_PROGRESS;
    label.setForeground(message.getType() == ActivationPanelMessage.Type.ERROR ? UiColor.MESSAGE_COLOR_ERROR : labelColor());
    label.setIcon(inProgress ? Icons.ACTIVATION_IN_PROGRESS : null);
    label.setText(Messages.wrapHtml(processMessage(message.getText()), true));
    setFormEnabled(!inProgress);
  }

  public void clearMessage() {
    JLabel label = getMessageLabel();
    label.setIcon(null);
    label.setText("   ");
    setFormEnabled(true);
  }

  private static Color labelColor() {
    Color color = UIManager.getColor("Label.foreground");
    return color != null ? color : Color.BLACK;
  }
}
