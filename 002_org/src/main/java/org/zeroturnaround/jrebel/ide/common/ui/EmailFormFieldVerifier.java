package org.zeroturnaround.jrebel.ide.common.ui;

import java.util.regex.Pattern;

/**
 * Accepts an e-mail address: one "@", a name before it and a dotted domain after it, no spaces.
 */
public class EmailFormFieldVerifier extends TextFormFieldVerifier {
  private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

  @Override
  protected boolean isValid(String text) {
    return EMAIL.matcher(text).matches();
  }
}
