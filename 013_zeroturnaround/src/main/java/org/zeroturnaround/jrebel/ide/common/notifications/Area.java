package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * The part of the product a notification is about.
 */
public enum Area {
    IDE, JREBEL, LICENSING, REMOTING
}
