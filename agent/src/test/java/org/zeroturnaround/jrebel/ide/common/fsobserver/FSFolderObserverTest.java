package org.zeroturnaround.jrebel.ide.common.fsobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * An observer made by class name sees a file created in a sub-folder of an observed folder, and
 * nothing in an ignored folder.
 */
public class FSFolderObserverTest {

  @Test
  public void fileChangeIsSeen() throws Exception {
    File root = Files.createTempDirectory("fsobs").toFile();
    File sub = new File(root, "classes");
    File ignored = new File(root, "target");
    sub.mkdir();
    ignored.mkdir();
    FSController controller = new FSController() {
      public boolean isDebugMode() { return false; }
      public boolean isFolderIgnorable(FSFolderObserver o, File folder) { return folder.equals(ignored); }
    };
    FSFolderObserver observer = FSFolderObserver.makeForFirstFoundClass(controller, new File[] { root }, true,
        "com.example.MissingObserver", NioFSFolderObserver.class.getName());
    assertNotNull(observer);
    BlockingQueue<File> seen = new LinkedBlockingQueue<>();
    observer.addFSEventListener((o, file, event) -> { if (event == FSEvent.CREATED) seen.add(file); });
    try {
      Files.write(new File(ignored, "skip.txt").toPath(), "x".getBytes());
      File changed = new File(sub, "Foo.class");
      Files.write(changed.toPath(), "x".getBytes());
      assertEquals(changed, seen.poll(20, TimeUnit.SECONDS));
    } finally {
      observer.dispose();
    }
    assertNull(seen.poll(100, TimeUnit.MILLISECONDS));
  }
}
