package org.zeroturnaround.jrebel.websphere.common;

/**
 * A {@link RebelApplicationHolder} whose application is handed in after it is created.
 */
public interface MutableRebelApplicationHolder extends RebelApplicationHolder {
  void setRebelApplication(RebelApplication application);
}
