package com.talnolio.jrebel.ide.common;

/**
 * The kind of agent core that the IDE plug-in runs applications with.
 */
public enum CoreType {
  LEGACY
}
