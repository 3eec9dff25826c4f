package org.zeroturnaround.javarebel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tree of diagnostics: each node has an id and either values or child nodes.
 */
public class DiagnosticsInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String id;
  private final List<String> values = new ArrayList<String>();
  private final List<DiagnosticsInfo> children = new ArrayList<DiagnosticsInfo>();

  public DiagnosticsInfo(String id) {
    this.id = id;
  }

  public DiagnosticsInfo(String id, String value) {
    this(id);
    values.add(value);
  }

  public DiagnosticsInfo(String id, long value) {
    this(id, Long.toString(value));
  }

  public DiagnosticsInfo(String id, List<DiagnosticsInfo> children) {
    this(id);
    this.children.addAll(children);
  }

  public String getId() {
    return id;
  }

  /** @return the first value, or null */
  public String getValue() {
    return values.isEmpty() ? null : values.get(0);
  }

  public List<String> getValues() {
    return values;
  }

  public void addValue(String value) {
    values.add(value);
  }

  public List<DiagnosticsInfo> getChildren() {
    return children;
  }

  public void addChild(DiagnosticsInfo child) {
    children.add(child);
  }

  public void addChildren(List<DiagnosticsInfo> children) {
    this.children.addAll(children);
  }

  /** @return the first child of that id, or null */
  public DiagnosticsInfo getChild(String id) {
    for (DiagnosticsInfo child : children) {
      if (child.getId().equals(id))
        return child;
    }
    return null;
  }

  public String toString() {
    return id + (children.isEmpty() ? "=" + values : children.toString());
  }
}
