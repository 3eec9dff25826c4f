package org.zeroturnaround.jrebel.ide.common.utils;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs UI work on the event dispatch thread, at once when already on it.
 */
public class SwingUtils {

  public static void safeSwingOperation(Runnable operation) {
    if (SwingUtilities.isEventDispatchThread()) {
      operation.run();
    } else {
      SwingUtilities.invokeLater(operation);
    }
  }

  /**
   * Like safeSwingOperation, but returns only after the operation ran; its exception is rethrown.
   */
  public static void safeSwingOperationBlocking(Runnable operation) {
    if (SwingUtilities.isEventDispatchThread()) {
      operation.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(operation);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
    }
  }

  /**
   * A message for a dialog: HTML with links becomes a label whose links open in the browser;
   * anything else stays text.
   */
  public static Object decodeStringToStringOrJLabel(String message) {
    if (message != null && message.contains("<a ")) {
      JHtmlLabel label = new JHtmlLabel(message.startsWith("<html>") ? message : "<html>" + message + "</html>");
      label.addLinkListener((source, link) -> SystemUtils.silentBrowseLink(link));
      return label;
    }
    return message;
  }
}
