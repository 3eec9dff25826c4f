/*
 * Declares two callbacks taking a bean, one setting a dirty flag and one refreshing and returning
 * an instance.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

public interface JrAbstractContext {
    Object jrSetDirty(Object bean, boolean itReallyIs);

    Object jrRefreshAndGet(Object bean, Object creationalContext);
}
