package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * ONCE shows a notification one time; RECURRING shows it again after each delay while its
 * condition holds.
 */
public enum Repeat {
    ONCE, RECURRING
}
