/*
 * Accepts listeners to be told when a channel is reconfigured.
 */
package org.zeroturnaround.jrebel.integration.spring.integration;

public interface ReloadableChannel {

  void registerReloadListener(ChannelReloadListener listener);

}
