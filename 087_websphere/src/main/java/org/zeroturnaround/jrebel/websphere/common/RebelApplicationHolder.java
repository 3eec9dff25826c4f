package org.zeroturnaround.jrebel.websphere.common;

/**
 * A server object patched to tell which JRebel application it belongs to.
 */
public interface RebelApplicationHolder {
  RebelApplication getRebelApplication();
}
