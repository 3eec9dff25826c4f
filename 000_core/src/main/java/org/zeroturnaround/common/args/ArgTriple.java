package org.zeroturnaround.common.args;

import java.util.regex.Pattern;

/**
 * <code>key + separator + value</code>, e.g. <code>-javaagent:/path/agent.jar</code> or
 * <code>-Dname=value</code>. An existing argument matches when it has the same key and separator
 * and, where {@link #withValuesMatching(String)} gave a pattern, a value that the pattern matches
 * (so <code>-javaagent:</code> of another agent is left alone).
 */
public abstract class ArgTriple<T> extends Arg {

  private final String key;
  private final String separator;
  private final T value;
  private Pattern valuePattern;

  protected ArgTriple(String key, String separator, T value) {
    this.key = key;
    this.separator = separator;
    this.value = value;
  }

  /** @return the value as text, formatted for the launcher */
  protected abstract String format(T value, ArgFormatter formatter);

  public ArgTriple<T> withValuesMatching(String regex) {
    valuePattern = Pattern.compile(regex);
    return this;
  }

  public String getKey() {
    return key;
  }

  public String getSeparator() {
    return separator;
  }

  public T getValue() {
    return value;
  }

  /** An argument without a value gives an empty string, so nothing is passed. */
  public String asString(ArgFormatter formatter) {
    return value == null ? "" : key + separator + format(value, formatter);
  }

  public boolean matches(String existing, ArgFormatter formatter) {
    String prefix = key + separator;
    if (existing == null || !existing.startsWith(prefix))
      return false;
    return valuePattern == null || valuePattern.matcher(existing.substring(prefix.length())).matches();
  }
}
