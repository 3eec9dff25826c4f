/*
 * Interface added to patched Payara config sources so they can receive their source URL.
 */
package org.zeroturnaround.jrebel.integration.payara.micro;

import java.net.URL;

public interface JrPropertiesConfigSource {

  void jrInitialize(URL url);

}
