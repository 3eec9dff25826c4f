package com.talnolio.javarebel.conf;

import java.io.File;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * Where the agent keeps its files.
 */
public class RebelFileLayout {

  /** The agent's home folder ({@code -Drebel.base}, else {@code ~/.jrebel}), which holds its preferences. */
  public static File getPreferredMetaDataDir() {
    return JRebelCommon.getUserHomeDir();
  }
}
