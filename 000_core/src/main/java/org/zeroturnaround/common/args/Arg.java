package org.zeroturnaround.common.args;

import java.io.File;

import org.zeroturnaround.common.Pair;
import org.zeroturnaround.common.options.Option;

/**
 * One JVM launch argument. {@link #matches(String, ArgFormatter)} tells whether an argument
 * already on a command line is this one (to replace, remove or find it).
 */
public abstract class Arg {

  public abstract String asString(ArgFormatter formatter);

  public abstract boolean matches(String existing, ArgFormatter formatter);

  @Override
  public String toString() {
    return asString(ArgFormatter.ID);
  }

  /** An argument taken as a whole, e.g. <code>-noverify</code>. */
  public static ArgOpaque simple(String arg) {
    return new ArgOpaque(arg);
  }

  /** <code>key + separator + value</code>, e.g. <code>-Xshareclasses:none</code>. */
  public static ArgTriple<String> triple(String key, String separator, String value) {
    return new ArgTriple<String>(key, separator, value) {
      protected String format(String value, ArgFormatter formatter) {
        return value;
      }
    };
  }

  public static ArgTriple<String> tripleWithPath(String key, String separator, File path) {
    return new ArgTriple<String>(key, separator, path == null ? null : path.getAbsolutePath()) {
      protected String format(String value, ArgFormatter formatter) {
        return formatter.formatPath(value);
      }
    };
  }

  /** The paths joined with the platform's path separator. */
  public static ArgTriple<String[]> tripleWithPaths(String key, String separator, File... paths) {
    String[] value = new String[paths.length];
    for (int i = 0; i < paths.length; i++)
      value[i] = paths[i].getAbsolutePath();
    return new ArgTriple<String[]>(key, separator, value) {
      protected String format(String[] value, ArgFormatter formatter) {
        StringBuilder sb = new StringBuilder();
        for (String path : value) {
          if (sb.length() > 0)
            sb.append(File.pathSeparator);
          sb.append(formatter.formatPath(path));
        }
        return sb.toString();
      }
    };
  }

  /** A native agent: <code>key + separator + library[=option,option...]</code>. */
  public static ArgTriple<Pair<String, String[]>> agentWithPaths(String key, String separator, File library, String... options) {
    return new ArgTriple<Pair<String, String[]>>(key, separator, Pair.of(library.getAbsolutePath(), options)) {
      protected String format(Pair<String, String[]> value, ArgFormatter formatter) {
        StringBuilder sb = new StringBuilder(formatter.formatPath(value.first));
        for (int i = 0; i < value.second.length; i++)
          sb.append(i == 0 ? '=' : ',').append(value.second[i]);
        return sb.toString();
      }
    };
  }

  /** A system property: <code>-Dname=value</code>. */
  public static ArgTriple<String> property(String name, String value) {
    return triple("-D" + name, "=", value);
  }

  public static ArgTriple<String> propertyWithPath(String name, File path) {
    return tripleWithPath("-D" + name, "=", path);
  }

  /** An option passed as the system property of its name, with its value or default. */
  public static ArgTriple<String> option(Option<?> option) {
    return property(option.getName(), option.getValueOrDefaultAsString());
  }

  public static ArgTriple<String> optionWithPath(Option<?> option) {
    String value = option.getValueOrDefaultAsString();
    return propertyWithPath(option.getName(), value == null ? null : new File(value));
  }
}
