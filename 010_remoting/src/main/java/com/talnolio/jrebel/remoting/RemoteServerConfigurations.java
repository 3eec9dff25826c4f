package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IDE's remote servers: those set for the whole IDE instance, which the IDE's settings add to,
 * and per module whether it syncs to them (INSTANCE) or to servers picked for it
 * (EXPLICIT_INSTANCE), kept in the module's storage.
 */
public class RemoteServerConfigurations {

  public enum ServerSelection {
    INSTANCE,
    EXPLICIT_INSTANCE
  }

  private static final String KEY_SERVER_SELECTION = "com.talnolio.jrebel.remoting.ServerSelection";
  private static final RemoteServerConfigurations instance = new RemoteServerConfigurations();

  private final List<RemoteServerConfiguration> instanceServers = new CopyOnWriteArrayList<RemoteServerConfiguration>();

  public static RemoteServerConfigurations getInstance() {
    return instance;
  }

  public List<RemoteServerConfiguration> getInstanceServers() {
    return instanceServers;
  }

  public ServerSelection getServerSelection(IdeModule module) {
    return ServerSelection.valueOf(module.storage().getProperty(KEY_SERVER_SELECTION, ServerSelection.INSTANCE.name()));
  }
}
