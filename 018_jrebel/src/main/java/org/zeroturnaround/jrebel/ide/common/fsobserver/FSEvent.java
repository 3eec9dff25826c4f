package org.zeroturnaround.jrebel.ide.common.fsobserver;

/**
 * What happened to an observed file or folder.
 */
public enum FSEvent {
    CREATED, MODIFIED, DELETED
}
