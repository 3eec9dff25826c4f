package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * A class file or other resource found by the agent.
 */
public interface Resource {

  byte[] getBytes();

  long lastModified();

  URL toURL();
}
