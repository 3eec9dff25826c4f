/*
 * Contract exposing a boolean cached flag that implementers store and report.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.contracts;

public interface JrDefinitionImpl {
    
    public void jrSetCached(boolean cached);    
    public boolean jrIsCached();

}
