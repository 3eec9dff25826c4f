/*
 * Contract for an event that returns its module file as a plain Object.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.contracts;

public interface JrMetaDataEvent {

    public abstract Object jrGetModuleFile();

}
