package org.zeroturnaround.jrebel.jersey2.intf;

/**
 * Marker type; instances are registered against the class whose reload should reinitialize them.
 */
public interface JrResource {

}
