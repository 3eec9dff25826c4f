package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons of the IDE dialogs. An icon is read from the class path (the "icons" folder beside
 * this class; a name without extension means ".png"); the IDE plug-in brings the image files. The
 * form-field marks are drawn here.
 */
public class Icons {
  private static final int SIZE = 16;

  public static final Icon FORM_FIELD_OK = drawn(new Color(0x1E, 0x6B, 0x33), true);
  public static final Icon FORM_FIELD_INVALID = drawn(new Color(0xAD, 0x2B, 0x38), false);
  public static final Icon ACTIVATION_IN_PROGRESS = getAnimatedIcon("progressicon.gif");

  public static Icon getIcon(String name) {
    return load(name);
  }

  public static ImageIcon getAnimatedIcon(String name) {
    return load(name);
  }

  /** The image from the class path, or an empty icon of the usual size where it is missing. */
  private static ImageIcon load(String name) {
    String file = name.contains(".") ? name : name + ".png";
    URL url = Icons.class.getResource("icons/" + file);
    return url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB));
  }

  /** A tick (ok) or a cross in the given colour. */
  private static Icon drawn(Color color, boolean ok) {
    BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(color);
    g.setStroke(new BasicStroke(2f));
    if (ok) {
      g.drawPolyline(new int[] { 3, 7, 13 }, new int[] { 8, 12, 4 }, 3);
    } else {
      g.drawLine(4, 4, 12, 12);
      g.drawLine(12, 4, 4, 12);
    }
    g.dispose();
    return new ImageIcon(image);
  }
}
