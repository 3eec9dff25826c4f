/*
 * Java-side contract for publishing a JAX-RS web endpoint with arguments.
 */
package org.zeroturnaround.jrebel.websphere;

public interface JrJaxRsWebEndpointPublisher {
   void jrPublish(Object endpoint, Object args);
}
