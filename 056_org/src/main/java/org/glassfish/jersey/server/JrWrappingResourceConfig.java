package org.glassfish.jersey.server;

import java.util.Set;

/**
 * This interface contains functionality regarding the wrapping ResourceConfig.
 */
public interface JrWrappingResourceConfig {
    /**
     * Adds classes to the configuration.
     *
     * @param classes set of new classes discovered to be added to the configuration
     */
    void addClasses(final Set<Class<?>> classes);

    /**
     * Creates a copy of the configuration.
     *
     * @return copy of the current configuration
     */
    JrWrappingResourceConfig createCopy();
}
