package org.zeroturnaround.jrebel.ide.common;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Tells whether the IDE shows a light or a dark theme. The default reads the Swing look and feel's
 * panel background; an IDE plug-in may set its own instance.
 */
public class ThemeSupport {
  private static volatile ThemeSupport instance = new ThemeSupport();

  public static ThemeSupport getInstance() {
    return instance;
  }

  public static void setInstance(ThemeSupport themeSupport) {
    instance = themeSupport;
  }

  public boolean isLightMode() {
    Color background = UIManager.getColor("Panel.background");
    if (background == null) {
      return true;
    }
    // Perceived brightness (ITU-R BT.601 weights) of the background, 0..255.
    double brightness = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
    return brightness >= 128;
  }
}
