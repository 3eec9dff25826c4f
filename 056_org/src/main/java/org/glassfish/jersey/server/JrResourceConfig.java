package org.glassfish.jersey.server;

import java.util.Set;

/**
 * This interface is aimed to comply with Jersey extensions that implement ResourceConfig
 * interface. Typically, application can extend existing incarnation of ResourceConfig,
 * and this might be problematic when it has it's own extension API.
 */
public interface JrResourceConfig {
    /**
     * Rescans the already configured packages to find classes that might have appeared,
     * without modifying the set of processed classes.
     *
     * @return The set of new resource classes added from the reload; an empty collection otherwise.
     */
    Set<Class<?>> rescan();

    /**
     * Reset the configuration to the state as if new package scanning was performed.
     */
    void refresh();

    /**
     * Returns the Application instance wrapped by the ResourceConfig.
     *
     * @return null, Application or ResourceConfig.
     */
    Object getJrApplication();

    /**
     * Returns the set of declared endpoints.
     *
     * @return The set of declared classes.
     */
    Set<Class<?>> getClasses();

    /**
     * Returns the set of declared singleton endpoints.
     *
     * @return The set of declared singletons.
     */
    Set<Object> getSingletons();
}
