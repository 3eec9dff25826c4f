package org.zeroturnaround.jrebel.openwebbeans.cbp;

/**
 * Both methods receive the bean as Object, so implementations must accept any bean type.
 */
public interface JrAbstractContext {
    Object jrSetDirty(Object bean);

    Object jrRefreshAndGet(Object bean, Object creationalContext);
}
