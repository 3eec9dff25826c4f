package com.talnolio.jrebel.remoting.fsobserver.manager;

import static org.junit.Assert.*;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.ResType;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSFolderObserver;
import org.zeroturnaround.jrebel.ide.common.notifications.*;

/**
 * A class written into a watched classpath folder reaches the sync, which without a valid licence
 * (none in tests) is refused: the user is told and nothing is scheduled for the server.
 */
public class FileEventProcessorTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changeInWatchedFolderReachesTheSyncWhichNeedsALicence() throws Exception {
    File bin = tmp.newFolder("bin");
    Configuration conf = new Configuration("shop-ide", Arrays.asList(new Dir(bin, ResType.classpath, null)), Collections.<Link>emptyList());
    Project project = new Project("shop", conf, Arrays.asList(new RemoteServerConfiguration("app", new URI("http://localhost:1/"), null)), null);
    List<Project> scheduled = new CopyOnWriteArrayList<>();
    FileEventProcessor processor = new FileEventProcessor() {
      protected Project getRemotingProject() { return project; }
      protected String getProjectName() { return "shop"; }
      protected File getProjectRoot() { return bin; }
      protected void runAsync(String name, Runnable runnable) { runnable.run(); }
      protected void scheduleSync(String title, Project p, SyncOperationSettings settings) { scheduled.add(p); }
      protected void executeInUI(Runnable runnable) { runnable.run(); }
      protected boolean isSyncOnBuild() { return true; }
      public boolean isDebugMode() { return false; }
      public boolean isFolderIgnorable(FSFolderObserver observer, File folder) { return false; }
    };
    BlockingQueue<Notification> shown = new LinkedBlockingQueue<>();
    UserNotificationRenderer renderer = n -> { if (n.getArea() == Area.REMOTING) shown.add(n); };
    UserNotifications.getInstance().addUserNotificationRenderer(renderer);
    try {
      processor.scheduleWatchInit();
      Files.write(new File(bin, "Foo.class").toPath(), new byte[] {1});
      assertEquals(Level.ERROR, shown.poll(20, TimeUnit.SECONDS).getLevel());
      assertEquals(Collections.emptyList(), scheduled);
    } finally {
      UserNotifications.getInstance().removeUserNotificationRenderer(renderer);
      processor.dispose();
    }
  }
}
