package org.zeroturnaround.jrebel.ide.common.fsobserver;

import java.io.File;

/**
 * Used to notify FSObserver of it's configuration
 *
 */
public interface FSController {
    /**
     * Notify FSObserver of debug mode
     * @return true to log every observed event
     */
    boolean isDebugMode();

    /**
     * Notify FSObserver folders ignored by settings
     * @param folder full folder path
     * @return true if folder should be ignored
     */
    boolean isFolderIgnorable(FSFolderObserver fsObserver, File folder);

}
