/*
 * Callback that lets a reloader reset a configuration source and rebuild it.
 */
package org.zeroturnaround.jrebel.integration.kumuluz;

public interface JrFileConfigurationSource {

    void jrReinit();
}
