/*
 * Marks a config source that can start a reloader for the URL it was read from.
 */
package org.zeroturnaround.jrebel.integration.helidon;

import java.net.URL;

public interface JrReloadableConfigSource {
    public void jrInitReloader(URL url);
}
