package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An IDE project synchronised to remote servers: its configuration, the changes waiting for the
 * next transaction, and per server URL the deployment id the server last answered and the hashes
 * of the files last sent there.
 */
public class Project {

  /**
   * A change waiting for the next transaction.
   */
  public static class FileAction {

    public final RebelFile src;
    public final OpType opType;

    public FileAction(RebelFile src, OpType opType) {
      this.src = src;
      this.opType = opType;
    }
  }

  private final String name;
  private final Configuration conf;
  private final List<RemoteServerConfiguration> remoteServers;
  private final IdeModule ideModule;
  /** One per IDE session; the server needs it to open a transaction. */
  private final String sessionId = UUID.randomUUID().toString();
  private final Map<String, String> deploymentIds = new ConcurrentHashMap<String, String>();
  private final Map<String, Map<String, String>> hashCaches = new HashMap<String, Map<String, String>>();
  private final List<FileAction> filesForSync = new ArrayList<FileAction>();
  private volatile boolean deleteFilesOnSync;

  public Project(String name, Configuration conf, List<RemoteServerConfiguration> remoteServers, IdeModule ideModule) {
    this.name = name;
    this.conf = conf;
    this.remoteServers = remoteServers;
    this.ideModule = ideModule;
  }

  /**
   * @return the IDE module the project is made from, whose settings choose its servers
   */
  public IdeModule getIdeModule() {
    return ideModule;
  }

  public String getName() {
    return name;
  }

  public Configuration getConf() {
    return conf;
  }

  public List<RemoteServerConfiguration> getRemoteServersForSync() {
    return remoteServers;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getDeploymentId(URL url) {
    return deploymentIds.get(String.valueOf(url));
  }

  public void setDeploymentId(String deploymentId, URL url) {
    deploymentIds.put(String.valueOf(url), deploymentId);
  }

  /**
   * @return the hashes (local path to MD5) of the files last sent to the server, which the caller
   *         changes in place
   */
  public synchronized Map<String, String> getHashCache(URL url) {
    Map<String, String> cache = hashCaches.get(String.valueOf(url));
    if (cache == null) {
      cache = new ConcurrentHashMap<String, String>();
      hashCaches.put(String.valueOf(url), cache);
    }
    return cache;
  }

  /**
   * Whether files that exist only on the server are deleted there ("delete unindexed files").
   */
  public boolean getDeleteFilesOnSync() {
    return deleteFilesOnSync;
  }

  public boolean getDeleteFilesOnSync(RemoteServerConfiguration server) {
    return deleteFilesOnSync;
  }

  public void setDeleteFilesOnSync(boolean deleteFilesOnSync) {
    this.deleteFilesOnSync = deleteFilesOnSync;
  }

  /**
   * @return every file of the configured directories, in their order
   */
  public List<RebelFile> getManagedFiles() {
    List<RebelFile> files = new ArrayList<RebelFile>();
    for (Dir dir : conf.getDirectories()) {
      files.addAll(new FileSystemBasedNavigator(dir).getFiles());
    }
    return files;
  }

  /**
   * Ranks two files for one remote path: the one from the directory listed first in rebel.xml wins,
   * as it does on the server's class path.
   *
   * @return more than 0 where a ranks higher than b
   */
  public int compare(RebelFile a, RebelFile b) {
    List<Dir> dirs = conf.getDirectories();
    return dirs.indexOf(b.getDir()) - dirs.indexOf(a.getDir());
  }

  public synchronized void addFilesForSync(RebelFile file, OpType opType) {
    filesForSync.add(new FileAction(file, opType));
  }

  /**
   * Queues every managed file as modified, for when changes happened that the IDE didn't see; the
   * hash cache leaves out those the server already has.
   */
  public synchronized void collectFilesForSync() {
    for (RebelFile file : getManagedFiles()) {
      filesForSync.add(new FileAction(file, OpType.fileModified));
    }
  }

  /**
   * @return the waiting changes, which are handed over to the transaction and cleared
   */
  public synchronized List<FileAction> getFilesForSync() {
    List<FileAction> actions = new ArrayList<FileAction>(filesForSync);
    filesForSync.clear();
    return actions;
  }
}
