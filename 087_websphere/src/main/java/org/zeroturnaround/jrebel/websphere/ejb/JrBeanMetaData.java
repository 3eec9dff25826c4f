/*
 * Extends RebelApplicationHolder with two class-collection accessors and a reconfigure flag, which
 * has a setter, a query and an after-reconfigure hook.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.Collection;

import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;

public interface JrBeanMetaData extends RebelApplicationHolder {

    Collection jrGetAllClasses();
    
    Collection jrGetAllClasses(Collection classes);
    
    void jrSetNeedsReconfigure(boolean needsReconfigure);
    
    boolean jrNeedsReconfigure();

    void jrAfterReconfigure();
}
