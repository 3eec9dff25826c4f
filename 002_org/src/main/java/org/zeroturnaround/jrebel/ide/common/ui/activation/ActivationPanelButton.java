/*
 * A Swing button whose label and single action can be swapped in one call. configure enables and
 * shows the button, sets its text from a Content value, removes every listener that was added
 * through the overridden addActionListener, and then adds the new listener. The button's own
 * listener list and the actionListeners list are kept in step, so clearActionListeners knows
 * exactly what to remove.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

public class ActivationPanelButton extends JButton {
  private static final long serialVersionUID = 5999653974299995340L;

  public enum Content {
    CLOSE("Close"),
    ACTIVATE_JREBEL("Activate"),
    REGISTER("Register"),
    EXTEND_MY_TRIAL("Contact us"),
    OPEN_CONF("Open JRebel Configuration"),
    ENABLE_PROJECTS("Next - Project configuration"),
    ACTIVATE("Activate"),
    BUY_A_LICENSE("Buy a license"),
    CHANGE_LICENSE("Change license"),
    ENTER_A_LICENSE("Enter a license"),
    CONTACT_SUPPORT("Contact support"),
    RESEND_EMAIL("Resend email");

    final String text;

    Content(String name) {
      text = name;
    }
  }

  /**
   * Holds the listeners added through this class. configure needs it to remove the previous action
   * before adding the next one; without it, repeated configure calls would stack listeners, and
   * one click would also fire every older action.
   */
  private final List<ActionListener> actionListeners = new ArrayList<>();

  public void configure(final Content content, ActionListener listener) {
    setEnabled(true);
    setVisible(true);
    setText(content.text);
    clearActionListeners();
    addActionListener(listener);
  }

  @Override
  public void addActionListener(ActionListener listener) {
    actionListeners.add(listener);
    super.addActionListener(listener);
  }

  public void clearActionListeners() {
    for (ActionListener l : actionListeners) {
      removeActionListener(l);
    }
    actionListeners.clear();
  }

  public void hideButton() {
    setVisible(false);
  }
}
