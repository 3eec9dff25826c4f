/*
 * Contract for a resource configuration that can rescan its classes, refresh itself and hold an
 * application handler.
 */
package org.zeroturnaround.jrebel.jersey2.intf;

import java.util.Set;

public interface JrResourceConfig {

    Set<Class<?>> rescan();

    void refresh();

    void setApplicationHandler(JrApplicationHandler applicationHandler);

    JrApplicationHandler getApplicationHandler();
}
