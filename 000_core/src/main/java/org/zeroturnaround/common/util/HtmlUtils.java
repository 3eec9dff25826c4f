package org.zeroturnaround.common.util;

import java.awt.Color;

/**
 * Bits of HTML for Swing labels and IDE notifications. Colours go inline as <code>color:</code>
 * and <code>background:</code> styles, so a label's colours can be swapped later by replacing the
 * hex values in its text.
 */
public class HtmlUtils {

  /** The text as a Swing HTML label text: <code>&lt;html&gt;text&lt;/html&gt;</code>. */
  public static String html(String text) {
    return "<html>" + text + "</html>";
  }

  /** Bold text. */
  public static String fat(String text) {
    return "<b>" + text + "</b>";
  }

  /** Text in a colour given as CSS, e.g. <code>#6C707E</code>. */
  public static String color(String text, String color) {
    return "<span style=\"color:" + color + "\">" + text + "</span>";
  }

  public static String color(String text, Color color) {
    return color(text, toHex(color));
  }

  /** Bold text in a colour on a background colour, both given as CSS. */
  public static String fatColors(String text, String color, String background) {
    return fat("<span style=\"color:" + color + ";background:" + background + "\">" + text + "</span>");
  }

  /** A link; the href is a web address or a command the notification's listener handles. */
  public static String link(String href, String text) {
    return "<a href=\"" + href + "\">" + text + "</a>";
  }

  /** The given number of non-breaking spaces. */
  public static String whiteSpace(int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      sb.append("&nbsp;");
    }
    return sb.toString();
  }

  private static String toHex(Color color) {
    return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
  }
}
