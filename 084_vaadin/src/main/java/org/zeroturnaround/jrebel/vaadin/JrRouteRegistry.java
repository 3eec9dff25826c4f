/*
 * Contract through which a route registry drops its routes and returns their classes.
 */
package org.zeroturnaround.jrebel.vaadin;

import java.util.Set;

public interface JrRouteRegistry {
	Set<Class<?>> jrReinitialize();
}
