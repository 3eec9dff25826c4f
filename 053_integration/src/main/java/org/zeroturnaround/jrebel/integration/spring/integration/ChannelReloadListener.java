/*
 * Callback receiving a channel's bean name and instance after it is reconfigured.
 */
package org.zeroturnaround.jrebel.integration.spring.integration;

public interface ChannelReloadListener {

  public void onChannelReload(String name, Object channel);
}
