package org.zeroturnaround.jrebel.websphere.servlet.was;

/**
 * Added to the WAR file of a module so its cached entries are dropped before a rescan.
 */
public interface RebelModuleFile {
  void invalidate();
}
