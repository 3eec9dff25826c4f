/*
 * Defines a one-method contract whose implementers return a set of classes.
 */
package org.zeroturnaround.jrebel.jersey2.intf;

import java.util.Set;

public interface Rescannable {
    public Set<Class<?>> rescan();
}
