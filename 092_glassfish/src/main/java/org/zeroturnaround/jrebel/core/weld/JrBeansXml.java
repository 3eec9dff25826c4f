package org.zeroturnaround.jrebel.core.weld;

import java.util.List;
import java.util.Objects;

/**
 * A beans.xml as the change finder compares it, whatever the Weld version: its bean discovery mode
 * and the alternatives, stereotypes, decorators and interceptors it enables, in order.
 */
public class JrBeansXml {

  private final String discoveryMode;
  private final List<String> alternatives;
  private final List<String> stereotypes;
  private final List<String> decorators;
  private final List<String> interceptors;

  public JrBeansXml(String discoveryMode, List<String> alternatives, List<String> stereotypes, List<String> decorators, List<String> interceptors) {
    this.discoveryMode = discoveryMode;
    this.alternatives = alternatives;
    this.stereotypes = stereotypes;
    this.decorators = decorators;
    this.interceptors = interceptors;
  }

  public boolean equals(Object o) {
    if (!(o instanceof JrBeansXml))
      return false;
    JrBeansXml other = (JrBeansXml) o;
    return Objects.equals(discoveryMode, other.discoveryMode) && alternatives.equals(other.alternatives)
        && stereotypes.equals(other.stereotypes) && decorators.equals(other.decorators)
        && interceptors.equals(other.interceptors);
  }

  public int hashCode() {
    return Objects.hash(discoveryMode, alternatives, stereotypes, decorators, interceptors);
  }
}
