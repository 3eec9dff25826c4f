/*
 * Builds key-separator-value command-line arguments. Subclasses supply the three parts, and
 * asString joins them, yielding an empty string when the value is null. The factories wrap an
 * Option as a -D system property, formatting file options through the ArgFormatter, or wrap a
 * Property using its own key and value.
 */
package org.zeroturnaround.jrebel.client.args;

import org.zeroturnaround.common.options.FileOption;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.config.Property;

public abstract class ArgTriple implements IArgument {
  public abstract String getKey();

  public abstract String getSeparator();

  public abstract String getValue(ArgFormatter formatter);

  @Override
  public String asString(ArgFormatter formatter) {
    StringBuilder buf = new StringBuilder();
    String value = getValue(formatter);
    // A null value drops the whole argument, key included.
    if (value != null) {
      buf.append(getKey());
      buf.append(getSeparator());
      buf.append(getValue(formatter));
    }
    return buf.toString();
  }

  public static <T> ArgTriple forOption(final Option<T> option) {
    return new OptionAsSystemProperty<T>(option);
  }

  /**
   * The key is taken from the property as-is, with no -D prefix added here.
   */
  public static <T> ArgTriple forProperty(final Property property) {
    return new SystemPropertyArgTriple() {
      @Override
      public String getValue(ArgFormatter formatter) {
        return property.getValue();
      }

      @Override
      public String getKey() {
        return property.getKey();
      }
    };
  }

  public static abstract class SystemPropertyArgTriple extends ArgTriple {
    @Override
    public String getSeparator() {
      return "=";
    }

  }

  public static class OptionAsSystemProperty<T> extends SystemPropertyArgTriple {
    private final Option<T> option;

    private OptionAsSystemProperty(Option<T> option) {
      this.option = option;
    }

    @Override
    public String getKey() {
      // An option named foo with value bar thus renders as -Dfoo=bar.
      return "-D" + option.getName();
    }

    @Override
    public String getValue(ArgFormatter formatter) {
      String value = option.getValueOrDefaultAsString();
      // Only file-typed options go through path formatting; other values pass unchanged.
      if (value != null && option instanceof FileOption) {
        // Formatter builds file name that works with the target
        // operating system.
        return formatter.formatPath(value);
      } else {
        return value;
      }
    }
  }
}
