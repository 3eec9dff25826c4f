package com.talnolio.jrebel.remoting.fsobserver.impl.intellij;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEvent;
import org.zeroturnaround.jrebel.ide.common.fsobserver.NioFSFolderObserver;

/**
 * The IntelliJ plug-in's observer of a remoting project's folders (its rebel.xml directories),
 * which FileEventProcessor builds: here it watches the folders, sub-folders too, with the JDK's
 * watch service ({@link NioFSFolderObserver}) and tells each change to a file as an
 * {@link ActionPair} for every directory that holds the file.
 */
public class IntellijFSObserver extends NioFSFolderObserver implements FSFolderObserver {

  private final List<Dir> dirs;
  private final List<FSEventListener> listeners = new CopyOnWriteArrayList<FSEventListener>();

  public IntellijFSObserver(FSController controller, Configuration configuration) throws IOException {
    super(controller, folders(configuration.getDirectories()), true);
    dirs = configuration.getDirectories();
    super.addFSEventListener((observer, file, event) -> {
      if (!file.isDirectory()) {
        OpType opType = event == FSEvent.CREATED ? OpType.fileAdded : event == FSEvent.DELETED ? OpType.fileDeleted : OpType.fileModified;
        for (Dir dir : dirs) {
          if (file.getAbsolutePath().startsWith(dir.getAbsolutePath() + File.separator)) {
            for (FSEventListener listener : listeners) {
              listener.onFSEvent(this, new ActionPair(dir, file, opType));
            }
          }
        }
      }
    });
    postCreate();
  }

  private static File[] folders(List<Dir> dirs) {
    File[] folders = new File[dirs.size()];
    for (int i = 0; i < folders.length; i++) {
      folders[i] = dirs.get(i).getDirFile();
    }
    return folders;
  }

  public void addFSEventListener(FSEventListener listener) {
    listeners.add(listener);
  }
}
