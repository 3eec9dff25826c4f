/*
 * Browses session objects: looks up a child by id, lists children as TreeElement rows for a level
 * and parent, counts countable elements, applies a SessionFilter, and finds a first key.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.browsing;

import java.util.List;

import org.zeroturnaround.jrebel.toolbar.providers.session.SessionFilter;

public interface ObjectBrowser {

  Object getChild(Object original, String idOfChild);

  List<TreeElement> getChildren(Object original, int size, int level, String parentId);

  int getCountableElementCount(Object originalElement);

  void filter(final SessionFilter filter, Object sessionElement);

  String findFirstKey(Object element, final Object type);
  
}
