package org.zeroturnaround.jrebel.jersey2.intf;

/**
 * Instances are registered against the class whose reload should reinitialize them.
 */
public interface JrResource {

    /**
     * Reinitializes this resource after the class it is registered against was reloaded.
     */
    void reload(Class<?> klass);
}
