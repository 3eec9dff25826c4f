/*
 * Keeps class objects, class loaders, HTTP sessions and servlet contexts out of the graph walk;
 * every other object stays inside the boundary.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.singlepass;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.zeroturnaround.jrebel.toolbar.og.GraphBoundary;

public class NewSessionBoundary implements GraphBoundary {
  
  public boolean withinBoundary(Object o) {
    if (o.getClass() == Class.class) {
      return false;
    }
    if (o instanceof ClassLoader) {
      return false;
    }
    if (o instanceof HttpSession) {
      return false;
    }
    if (o instanceof ServletContext) {
      return false;
    }
    return true;
  }
  
}
