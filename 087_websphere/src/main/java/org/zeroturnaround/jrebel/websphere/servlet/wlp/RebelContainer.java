package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import java.util.Collection;

/**
 * Added to Liberty's adaptable containers to list the URLs they are made of.
 */
public interface RebelContainer {
  Collection getURLs();
}
