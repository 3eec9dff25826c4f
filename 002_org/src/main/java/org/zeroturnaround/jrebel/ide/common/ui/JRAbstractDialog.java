package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Base of the plug-in's dialogs: ESC calls {@link #onESCKeyPressing}.
 */
public abstract class JRAbstractDialog extends JDialog {
  private static final long serialVersionUID = 1L;

  public JRAbstractDialog(Frame parent) {
    super(parent);
    getRootPane().registerKeyboardAction(this::onESCKeyPressing, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  public abstract void onESCKeyPressing(ActionEvent e);
}
