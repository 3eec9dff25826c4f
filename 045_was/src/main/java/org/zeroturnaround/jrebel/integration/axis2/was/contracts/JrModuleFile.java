/*
 * Contract for a module file that can be cleared and that supplies a WsdlCompositeCache.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.contracts;

import org.zeroturnaround.jrebel.integration.axis2.was.WsdlCompositeCache;

public interface JrModuleFile {

    void jrClear();

    WsdlCompositeCache getWsdlCache();

}
