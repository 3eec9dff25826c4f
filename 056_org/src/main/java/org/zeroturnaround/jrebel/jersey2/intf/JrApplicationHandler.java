/*
 * Exposes the helper that tracks reload state for a Jersey 2 application.
 */
package org.zeroturnaround.jrebel.jersey2.intf;

import org.zeroturnaround.jrebel.jersey2.util.ApplicationHandlerHelper;

public interface JrApplicationHandler {

    public ApplicationHandlerHelper getApplicationHandlerHelper();


}
