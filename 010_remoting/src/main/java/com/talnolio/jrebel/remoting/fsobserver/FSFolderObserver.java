package com.talnolio.jrebel.remoting.fsobserver;

/**
 * Observes a project's folders and tells its listeners each change as an {@link ActionPair}.
 */
public interface FSFolderObserver {

  void addFSEventListener(FSEventListener listener);

  void dispose();
}
