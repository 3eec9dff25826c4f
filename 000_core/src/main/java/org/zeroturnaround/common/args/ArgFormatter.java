package org.zeroturnaround.common.args;

/**
 * Turns the paths in launch arguments into the text the target launcher needs (quoted, short
 * names...). {@link #ID} leaves them as they are, as a process started with a list of arguments
 * needs.
 */
public class ArgFormatter {

  public static final ArgFormatter ID = new ArgFormatter();

  public String formatPath(String path) {
    return path;
  }
}
