package com.talnolio.jrebel.ide.common;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The running IDE, handed in by the IDE plug-in at start (CommonStartup.criticalStart): its
 * workspace-wide storage and its modules.
 */
public abstract class IdeInstance {
  private static volatile IdeInstance instance;

  public static IdeInstance getInstance() {
    return instance;
  }

  public static void setInstance(@NotNull IdeInstance ideInstance) {
    instance = ideInstance;
  }

  public abstract IdeStorage storage();

  @NotNull
  public abstract List<IdeModule> getModules();
}
