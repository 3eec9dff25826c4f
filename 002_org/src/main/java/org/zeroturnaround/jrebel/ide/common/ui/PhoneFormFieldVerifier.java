package org.zeroturnaround.jrebel.ide.common.ui;

import java.util.regex.Pattern;

/**
 * Accepts a phone number: digits, with an optional leading "+", spaces, dashes, dots and
 * parentheses, and at least five digits.
 */
public class PhoneFormFieldVerifier extends TextFormFieldVerifier {
  private static final Pattern PHONE = Pattern.compile("\\+?[0-9 ()./-]+");

  @Override
  protected boolean isValid(String text) {
    return PHONE.matcher(text).matches() && text.replaceAll("\\D", "").length() >= 5;
  }
}
