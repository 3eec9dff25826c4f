/*
 * Callback contract that publishes an untyped JAX-RS web endpoint object with a context object.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs;

public interface JrJaxRsWebEndpointPublisher
{
  void jrPublish( Object jaxrsWebEndpoint, Object context );
}
