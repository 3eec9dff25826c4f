package org.zeroturnaround.common.options;

/**
 * A named setting with a value and a default, e.g. the <code>rebel.log</code> property.
 */
public class Option<T> {

  private final String name;
  private final T defaultValue;
  private T value;

  public Option(String name, T defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public String getName() {
    return name;
  }

  /** @return the value set, or null when none is */
  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  public T getValueOrDefault() {
    return value != null ? value : defaultValue;
  }

  public String getValueOrDefaultAsString() {
    T v = getValueOrDefault();
    return v == null ? null : v.toString();
  }
}
