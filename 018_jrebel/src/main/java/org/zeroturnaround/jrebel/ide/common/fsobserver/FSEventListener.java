package org.zeroturnaround.jrebel.ide.common.fsobserver;

import java.io.File;

/**
 * Interface used for FS Folder observer notifications 
 *
 */
public interface FSEventListener {
    /**
     * Receives the observer that saw the event, so one listener can serve several observers.
     */
    void onFSEvent(FSFolderObserver wo, File path, FSEvent event);
}
