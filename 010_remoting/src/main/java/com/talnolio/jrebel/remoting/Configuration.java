package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.ResType;

import java.util.ArrayList;
import java.util.List;

/**
 * A project's remoting configuration: the module id of its rebel-remote.xml and the directories of
 * its rebel.xml.
 */
public class Configuration {

  private final String id;
  private final List<Dir> classPaths;
  private final List<Link> webPaths;

  public Configuration(String id, List<Dir> classPaths, List<Link> webPaths) {
    this.id = id;
    this.classPaths = classPaths;
    this.webPaths = webPaths;
  }

  /**
   * @return the module id, which the server knows from the rebel-remote.xml it was deployed with
   */
  public String getId() {
    return id;
  }

  public List<Dir> getClassPaths() {
    return classPaths;
  }

  public List<Link> getWebPaths() {
    return webPaths;
  }

  /**
   * @return the classpath dirs, then the web dirs, in the order of rebel.xml
   */
  public List<Dir> getDirectories() {
    List<Dir> dirs = new ArrayList<Dir>(classPaths);
    for (Link link : webPaths) {
      dirs.addAll(link.dirs);
    }
    return dirs;
  }

  /**
   * @return whether a file on the server belongs to one of the directories, so that it may be
   *         deleted there when it is gone locally
   */
  public boolean isManagedResource(String remotePath, ResType resType) {
    for (Dir dir : getDirectories()) {
      if (dir.getResType() == resType && dir.matchesPattern(remotePath)) {
        return true;
      }
    }
    return false;
  }
}
