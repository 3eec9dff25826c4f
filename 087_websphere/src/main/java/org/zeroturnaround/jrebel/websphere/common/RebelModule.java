package org.zeroturnaround.jrebel.websphere.common;

/**
 * A deployed module patched to tell whether JRebel handles it.
 */
public interface RebelModule {
  boolean isRebelModule();
}
