/*
 * Collects filesystem change events for one project and turns each batch into a scheduled sync to
 * the project's remote servers. scheduleWatchInit builds a folder observer on an async task, and
 * its listener feeds every ActionPair into the current ActionList. A daemon thread owned by that
 * list waits at least one second and, when sync on build is on, until 200 ms pass with no new
 * event, then drains it. Draining, whether from that thread or from a manual fireListener call,
 * marks the list disposed and hands a snapshot to the done callback. The callback checks the
 * project, configuration, license and servers, registers the files with the project and calls
 * scheduleSync, and the next event starts a fresh list. The disposed flag and folderObserver are
 * shared with dispose under the instance lock.
 */
package com.talnolio.jrebel.remoting.fsobserver.manager;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.IntellijFSObserver;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

/**
 * Processes filesystem events fired by {@link FSFolderObserver}
 * Validates and accumulates file modification events for single project
 * Derived classes provide integration point with IDE
 */
public abstract class FileEventProcessor extends FSController {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileEventProcessor.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(FileEventProcessor.class);
  /**
   * Static, so the missing-license notification is shown at most once across every instance of
   * this class, while the console warning repeats on each blocked sync.
   */
  private static final AtomicBoolean hasShownNoLicenseNotification = new AtomicBoolean(false);

  /**
   * Set only by dispose and read under the instance lock together with folderObserver, so the
   * async init cannot publish an observer after disposal.
   */
  private final AtomicBoolean disposed = new AtomicBoolean(false);
  private FSFolderObserver folderObserver;
  /**
   * The batch currently collecting events; guarded by the instance lock and replaced by
   * getOrCreateActionList whenever it is null or already disposed.
   */
  private FileEventProcessor.ActionList actionList;

  /**
   * Hooks supplied by the IDE integration; getRemotingProject may return null, and each caller
   * here checks for that before use.
   */
  @Nullable
  protected abstract Project getRemotingProject();
  protected abstract String getProjectName();
  protected abstract File getProjectRoot();
  protected abstract void runAsync(String name, Runnable runnable);
  protected abstract void scheduleSync(final String title, final Project project, final SyncOperationSettings syncOperationSettings);
  protected abstract void executeInUI(Runnable runnable);
  protected abstract boolean isSyncOnBuild();

  /**
   * Returns as soon as validation passes; the observer is built inside runAsync, so folderObserver
   * stays null until that task has finished.
   */
  public void scheduleWatchInit() {
    Project remotingProject = getRemotingProject();
    if (remotingProject == null) {
      log.error("Cannot monitor project " + getProjectName() + " because remoting project is null", new Throwable());
      return;
    }

    final Configuration configuration = remotingProject.getConf();

    if (configuration == null) {
      log.error("Cannot schedule FS monitor because configuration is null. Have you generated rebel.xml and rebel-remote.xml?", new Throwable());
      return;
    }
    log.debug("Scheduling FS monitor for {}", getProjectName());

    runAsync("Initializing filesystem listener for " + getProjectName(), new Runnable() {
      @Override
      public void run() {
        try {
          // init observer inside async thread
          FSFolderObserver observer = new IntellijFSObserver(FileEventProcessor.this, configuration);
          observer.addFSEventListener(new FSEventListener() {
            @Override
            public void onFSEvent(FSFolderObserver folderObserver, ActionPair actionPair) {
              log.debug("Got action {}", actionPair);
              // Events go to whatever list is current; if that list has just been drained, its
              // addAction forwards the event to a freshly created one.
              getOrCreateActionList().addAction(actionPair);
            }
          });
          boolean lateDispose;
          // Checking disposed and publishing the observer under one lock pairs with dispose
          // reading the field under the same lock: either dispose sees the observer, or this task
          // sees the flag and disposes the observer itself.
          synchronized (FileEventProcessor.this) {
            lateDispose = disposed.get();
            if (!lateDispose) {
              folderObserver = observer;
            }
          }
          if (lateDispose) {
            observer.dispose();
          }
        } catch(Exception e) {
          log.error(e);
          // Rethrowing ends the task, so the completion debug line below is only logged after a
          // successful init.
          throw new RuntimeException(e);
        }

        log.debug("Completed initializing FS monitor for {}", getProjectName());
      }
    });
  }

  /**
   * Creates the list lazily and again after each drain or disposal; every new list starts its own
   * daemon thread at once, so a call after a drain always begins a new wait cycle.
   */
  private synchronized ActionList getOrCreateActionList() {
    if (actionList == null || actionList.isDisposed.get()) {
      actionList = new ActionList(new ActionListListener() {
        // Runs on the thread that called syncChanges: the list's own daemon thread, or the caller
        // of fireListener.
        public void done(List<ActionPair> actions, boolean syncOnBuild, boolean manualSync) {
          Project remotingProject = getRemotingProject();
          if (remotingProject == null) {
            log.warn("Couldn't get remote project for {}", getProjectName());
            return;
          }

          if (remotingProject.getConf() == null) {
            log.warn("Project config is missing, '{}'", getProjectName());
            return;
          }

          if (!Watcher.hasValidLicense()) {
            if (!hasShownNoLicenseNotification.getAndSet(true)) {
              RemotingNotifier.showNoLicenseError();
            }
            consoleLog.warn("Cannot synchronize - no valid license found.");
            return;
          }

          if (remotingProject.getRemoteServersForSync().isEmpty()) {
            showInvalidServerConfNotification(remotingProject);
            return;
          }

          // An empty snapshot, e.g. from fireListener with no recorded events, makes the project
          // collect every file instead of just the changed ones.
          if (actions.isEmpty()) {
            //scenario when something was modified outside of IDE, we need to collect all the files anyway
            remotingProject.collectFilesForSync();
          } else {
            for (ActionPair action : actions) {
              addRebelFile(action, remotingProject);
            }
          }

          // syncOnBuild carries the value isSyncOnBuild returned at the moment the list was
          // drained.
          SyncOperationSettings syncOperationSettings = new SyncOperationSettings()
              .setManualSync(manualSync)
              .setSyncOnBuild(syncOnBuild);
          scheduleSync("Synchronizing " + remotingProject.getName() + " to remote servers", remotingProject, syncOperationSettings);
        }

        private void showInvalidServerConfNotification(Project project) {
          final Runnable errorToShow;
          // Picks the message: instance-level servers exist and this module's selection is
          // INSTANCE means servers are available but none activated; any other case is reported as
          // none configured.
          final boolean globalInstanceEnabled = !RemoteServerConfigurations.getInstance().getInstanceServers().isEmpty();
          final boolean rulesForCurModule =
            RemoteServerConfigurations.getInstance().getServerSelection(project.getIdeModule()).equals(RemoteServerConfigurations.ServerSelection.INSTANCE);
          if (globalInstanceEnabled && rulesForCurModule) {
            errorToShow = new Runnable() {
              @Override
              public void run() {
                consoleLog.error("No remote servers activated for project: " + getProjectName());
                RemotingNotifier.showNoRemoteServersActivatedNotification();
              }
            };
          } else {
            errorToShow = new Runnable() {
              @Override
              public void run() {
                consoleLog.error("No remote servers configured for project: " + getProjectName());
                RemotingNotifier.showNoRemoteServersConfiguredNotification();
              }
            };
          }

          // Both messages touch notifications, so they are handed to the UI thread rather than run
          // on the draining thread.
          executeInUI(errorToShow);
        }

      }, getProjectName());
      actionList.start();
    }
    return actionList;
  }

  /**
   * Re-resolves the event's Dir against the current configuration by absolute path, so rebel.xml
   * edits since the observer was built apply; if several dirs share the path the last one wins.
   * Events whose dir is gone are dropped, and files whose remote path fails the dir's pattern are
   * skipped silently.
   */
  private void addRebelFile(ActionPair action, Project project) {
    Dir actionDir = action.getSrc();
    Dir updatedDir = null;
    for (Dir dir : project.getConf().getDirectories()) {
      if (dir.getAbsolutePath().equals(actionDir.getAbsolutePath())) {
        if (!dir.equals(actionDir)) {
          // configuration may have changed the folder definition
          log.debug("Dir was updated in rebel.xml since file listeners build. old: {}, new: {}", actionDir, dir);
        }
        updatedDir = dir;
      }
    }
    if (updatedDir == null) {
      log.warn("Dir {} hasn't been found in latest rebel.xml, consider its resources as not managed: {}",
               actionDir.getAbsolutePath(), actionDir);
      return;
    }
    String remotePath = updatedDir.calculateRemotePath(action.getFile());
    if (updatedDir.matchesPattern(remotePath)) {
      FileSource fileSource = new FileSource(action.getFile());
      RebelFile rebelFile = new RebelFile(fileSource, remotePath, updatedDir);
      project.addFilesForSync(rebelFile, action.getOpType());
    }
  }

  public void dispose() {
    // compareAndSet lets only the first call do any work.
    if (disposed.compareAndSet(false, true)) {
      log.debug("Dispose processor: '{}'", getProjectName());
      // Marks the current list disposed (creating and starting one first if none exists), so its
      // thread returns without syncing: the polling loop exits on the flag, and a late syncChanges
      // finds it already set.
      getOrCreateActionList().isDisposed.set(true);
      FSFolderObserver observer;
      // Read under the lock that the init task uses to publish the observer.
      synchronized (this) {
        observer = folderObserver;
      }
      if (observer != null) {
        log.debug("Disposing folder observer " + observer);
        observer.dispose();
      } else {
        // A null observer here means the async init has not finished or failed; if it finishes
        // later it sees disposed and disposes its own observer.
        log.warn("Detected null folder observer for " + getProjectName());
      }
    }
  }

  public void fireListener() {
    // Manual sync drains the current list immediately with manualSync true; the list's thread
    // later finds it disposed and does nothing.
    getOrCreateActionList().syncChanges(true);
  }

  private interface ActionListListener {
    void done(List<ActionPair> actions, boolean syncOnBuild, boolean manualSync);
  }

  /**
   * One batch of events plus a daemon thread that decides when to flush it. Single use: once
   * isDisposed is set, new events go to a new list.
   */
  private class ActionList {

    /**
     * Volatile because event threads write it under the list lock while the daemon thread reads it
     * without that lock.
     */
    private volatile long lastEventTime = 0;

    private final List<ActionPair> changes = new ArrayList<ActionPair>();
    private final AtomicBoolean isDisposed = new AtomicBoolean(false);
    private final ActionListListener listener;
    /**
     * Created but not started; getOrCreateActionList calls start after assigning the list.
     */
    private final Thread thread;

    ActionList(ActionListListener listener, String name) {
      this.listener = listener;

      Runnable updateRun = new Runnable() {
        public void run() {
          try {
            // After the initial second, the loop re-reads isSyncOnBuild every 200 ms. With it off,
            // the loop only ends on disposal, so only fireListener flushes. With it on, the flush
            // waits for 200 ms of quiet: events at t=1000 and t=1150 ms delay it until at least
            // t=1350.
            Thread.sleep(1000);

            while (!isSyncOnBuild() ||
                lastEventTime + 200 > System.currentTimeMillis()) {
              if (isDisposed.get()) return; // There's nothing to do - if parent is disposed, we don't care about events anymore.
              Thread.sleep(200);
            }
          } catch (InterruptedException e) {
            log.error(e);
            // Restores the interrupt flag, then falls through to syncChanges so pending changes
            // are still flushed.
            Thread.currentThread().interrupt();
          }

          syncChanges(false);
        }

      };

      thread = new Thread(updateRun, "rebel-fs-actionlist-" + name);
      thread.setDaemon(true);
    }

    private void start() {
      thread.start();
    }

    void addAction(ActionPair actionPair) {
      // Adding under the list lock means a concurrent syncChanges either includes this event in
      // its snapshot or has already set disposed, in which case the event is forwarded outside the
      // lock.
      synchronized (this) {
        if (!isDisposed.get()) {
          lastEventTime = System.currentTimeMillis();
          changes.add(actionPair);
          return;
        }
      }
      getOrCreateActionList().addAction(actionPair);
    }

    private void syncChanges(boolean manualSync) {
      List<ActionPair> snapshot;
      synchronized (this) {
        // getAndSet makes this the single flush of the list; whichever of the daemon thread,
        // fireListener or dispose gets here first wins.
        if (this.isDisposed.getAndSet(true)) {
          return;
        }
        // Copying the list lets the listener run outside the lock.
        snapshot = new ArrayList<ActionPair>(changes);
      }
      listener.done(snapshot, isSyncOnBuild(), manualSync);
    }
  }
}
