package org.glassfish.jersey.server;

import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Contract;

/**
 * Interface used for receiving notifications about container reload events.
 */
@Contract
public interface JrJerseyContainerReloadListener {
    /**
     * Called before executing JRebel specific Jersey reload code.
     * @param serviceLocator current instance of service locator
     */
    void onContainerReloading(ServiceLocator serviceLocator);

    /**
     * Called after executing JRebel specific Jersey reload code.
     * @param serviceLocator new instance of service locator
     */
    void onContainerReloaded(ServiceLocator serviceLocator);
}
