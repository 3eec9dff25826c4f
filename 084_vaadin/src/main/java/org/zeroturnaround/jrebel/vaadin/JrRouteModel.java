/*
 * Marker contract letting the plugin clear a route model's contents.
 */
package org.zeroturnaround.jrebel.vaadin;

public interface JrRouteModel {
	void jrClear();
}
