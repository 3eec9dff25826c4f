/*
 * Contract that builds a java.text.Format from a name, an argument string and a Locale.
 */
package org.zeroturnaround.jrebel.apache.commons.lang3.text;

import java.text.Format;
import java.util.Locale;

public interface FormatFactory {
  Format getFormat(String name, String arguments, Locale locale);
}
