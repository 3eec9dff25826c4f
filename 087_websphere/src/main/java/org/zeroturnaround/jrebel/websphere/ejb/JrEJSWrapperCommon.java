/*
 * Contract for redefineWrappers and reconfigureEjbs, each taking the set of changed classes and
 * able to throw, plus a no-argument jrUpdate.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.Set;

public interface JrEJSWrapperCommon {

    void redefineWrappers(final Set changedClasses) throws Exception;
    
    void reconfigureEjbs(final Set changedClasses) throws Exception;

    void jrUpdate();
}
