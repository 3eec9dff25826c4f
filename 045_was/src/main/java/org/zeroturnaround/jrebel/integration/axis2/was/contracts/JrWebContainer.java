/*
 * Contract for a web container with one call that clears its cache.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.contracts;

public interface JrWebContainer {

    void jrClearCache();

}
