package com.talnolio.jrebel.conf.bus.plugin;

/**
 * A plug-in as a plug-in list names it: its Plugin class (the id) and, for a plug-in jar, the
 * title its manifest gives.
 */
public class PluginInfo {

  private final String id;
  private final String name;

  public PluginInfo(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  /** @return the title, or null where the jar gives none */
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name == null ? id : name + " (" + id + ")";
  }
}
