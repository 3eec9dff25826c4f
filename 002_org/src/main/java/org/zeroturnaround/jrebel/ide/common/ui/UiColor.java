package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Color;

public class UiColor {
  /** The red of error messages in the dialogs (#b71d29). */
  public static final Color MESSAGE_COLOR_ERROR = new Color(183, 29, 41);
}
