package org.glassfish.jersey.server;

/**
 * Marker interface.
 */

public interface JrResource {
}
