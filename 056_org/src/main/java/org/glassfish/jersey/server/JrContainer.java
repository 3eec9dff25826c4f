package org.glassfish.jersey.server;

/**
 * Jersey container interface used by {@link Jersey2Reloader}.
 *
 */
public interface JrContainer {
    /**
     * Reloads the container.
     */
    void jrReload();

    /**
     * Gets the full path for the context-relative path specified.
     *
     * @param path the path
     * @return absolute path
     */
    String getRealPath(String path);

    /**
     * Gets the resource configuration.
     *
     * @return resource configuration
     */
    ResourceConfig getConfiguration();
}
