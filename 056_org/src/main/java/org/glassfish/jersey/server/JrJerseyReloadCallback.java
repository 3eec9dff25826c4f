package org.glassfish.jersey.server;

/**
 * This interface must be implemented by the container to receive
 * notifications from the reloader.
 */
public interface JrJerseyReloadCallback {
    /**
     * Called before servicing the request.
     */
    void jrBeforeRequest();
}
