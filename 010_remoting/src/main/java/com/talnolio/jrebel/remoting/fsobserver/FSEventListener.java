package com.talnolio.jrebel.remoting.fsobserver;

/**
 * Told each change that a {@link FSFolderObserver} sees.
 */
public interface FSEventListener {

  void onFSEvent(FSFolderObserver folderObserver, ActionPair actionPair);
}
