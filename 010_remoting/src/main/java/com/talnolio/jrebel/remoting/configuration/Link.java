package com.talnolio.jrebel.remoting.configuration;

import java.util.List;

/**
 * A web link of rebel.xml: the directories whose files go under one target of the web root.
 */
public class Link {

  public final List<Dir> dirs;

  public Link(List<Dir> dirs) {
    this.dirs = dirs;
  }
}
