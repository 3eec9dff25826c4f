/*
 * Runs one client-side sync session against a remote server. `begin` opens a server transaction
 * and, when the server asks for full sync, merges the server's file list. Project file actions are
 * then collected into two maps keyed by remote path, one for changes and one for deletions.
 * `upload` sends each map through a worker pool, then `commit` or `rollback` ends the session
 * depending on cancellation and on whether `notifyUploadFailure` was called. Listeners are
 * notified at each stage, and `begin` must run first because it sets the transaction id.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.Project.FileAction;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.RemotePathKey;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;
import com.talnolio.jrebel.remoting.net.RemotingClient.RemotingHttpResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Transaction {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Transaction.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(Transaction.class);

  /**
   * Size of the pool that each `uploadList` call creates. Deletions and changes are separate
   * calls, so each batch gets its own pool of up to five workers, and the batches run one after
   * the other.
   */
  private static final int NR_THREADS = 5;
  /**
   * Shared by all instances so that each `synchronize()` run gets a distinct number in its log
   * prefix.
   */
  private static final AtomicInteger instanceCounter = new AtomicInteger();

  private String id;
  private Project project;
  /**
   * Holds at most one pending action per remote path; a later `put` under the same key replaces
   * the earlier action.
   */
  private final Map<RemotePathKey, RebelAction> changedFileMap;
  /**
   * Filled only while `deleteFilesOnSync` is true; otherwise delete actions are discarded in the
   * private `addFile`.
   */
  private final Map<RemotePathKey, RebelAction> removedFileMap;
  private CancellationTrigger cancellationTrigger;

  private final Set<EventListener> listeners = new HashSet<EventListener>();
  private volatile Throwable failureException;
  private final RemotingClient remotingClient;
  private final RemoteServerConfiguration remoteServer;
  private final boolean deleteFilesOnSync;
  /**
   * Starts true and is only ever set false by `notifyUploadFailure`, with no reset. One failed
   * upload therefore makes every later `uploadList` result on this instance false.
   */
  private final AtomicBoolean listUploadSucceeded = new AtomicBoolean(true);

  /**
   * Fails fast on a missing server or server URL, registers a timing listener, and reads the
   * project's delete-on-sync setting once for the lifetime of the transaction.
   */
  public Transaction(Project project, RemoteServerConfiguration server) {
    this.project = project;
    if (server == null || server.getUrl() == null) {
      throw new IllegalArgumentException("Cannot begin transaction - no remote server configured");
    }
    remoteServer = server;
    remotingClient = new RemotingClient(this);

    changedFileMap = new HashMap<RemotePathKey, RebelAction>();
    removedFileMap = new HashMap<RemotePathKey, RebelAction>();

    // The upload time is measured from `transactionUploadBegins` and the total time from
    // `transactionStarting`. Both are logged only when `finished(true)` arrives, which happens
    // only after a successful commit.
    addListener(new BaseEventListener() {
      private long uploadBeginTime;
      private long beginTime;

      @Override
      public void transactionStarting() {
        beginTime = System.currentTimeMillis();
      }

      @Override
      public void transactionUploadBegins(Transaction t) {
        uploadBeginTime = System.currentTimeMillis();
      }

      @Override
      public void finished(boolean success) {
        if (success) {
          long uploadSpentTime = System.currentTimeMillis() - uploadBeginTime;
          long totalSpentTime = System.currentTimeMillis() - beginTime;
          consoleLog.info(getLoggingPrefix() + "Upload succeeded in " + uploadSpentTime + " ms. Transaction took " +
              totalSpentTime + " ms.");
        }
      }
    });
    deleteFilesOnSync = project.getDeleteFilesOnSync();
  }

  public String getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public void setCancellationTrigger(CancellationTrigger cancellationTrigger) {
    this.cancellationTrigger = cancellationTrigger;
  }

  public final void addListener(EventListener listener) {
    listeners.add(listener);
  }

  public Set<EventListener> getEventListeners() {
    return listeners;
  }

  /**
   * Deployment ids are stored on the project per server URL, so one project can keep a different
   * id for each server.
   */
  public String getDeploymentId() {
    return getProject().getDeploymentId(getUrl());
  }

  public void setDeploymentId(String serverId) {
    getProject().setDeploymentId(serverId, getUrl());
  }

  /**
   * Returns remote server configuration object.
   *
   * @return remote server configuration object
   */
  public RemoteServerConfiguration getRemoteServer() {
    return remoteServer;
  }

  /**
   * Returns exception or <code>null</code> if no exception happened.
   */
  @Nullable
  public Throwable getException() {
    return failureException;
  }

  public boolean hasException() {
    return failureException != null;
  }

  /**
   * If getException != null and the exception is RemotingException,
   * returns remotingException error code.
   *
   * @return errorcode or null
   */
  @Nullable
  public RemotingException.ErrorCode getErrorCode() {
    Throwable error = getException();
    if (error != null && error instanceof RemotingException) {
      return ((RemotingException) error).getErrorCode();
    }
    return null;
  }

  /**
   * Only "OK" and "SYNC_NEEDED" let the transaction proceed, and both require a non-empty
   * transaction id. Every other response becomes a `RemotingException`, which is logged here and
   * rethrown.
   */
  public void begin() {
    try {
      if (getUrl() == null) {
        throw new RemotingException(ErrorCode.INVALID_URL);
      }

      for (EventListener l : listeners) {
        l.transactionStarting();
      }
      consoleLog.info(getLoggingPrefix() + "Connecting to server to sync project");
      consoleLog.debug("session: " + getProject().getSessionId());
      RemotingHttpResponse response = remotingClient.beginTransaction();
      String rebelResponse = response.getRebelResponse();

      if ("SYNC_NEEDED".equals(rebelResponse) || "OK".equals(rebelResponse)) {
        id = response.getTransactionId();
        if (id == null || id.length() == 0) {
          consoleLog.error("Error: remote server did not return a transactionId");
          throw new RemotingException(ErrorCode.ERR_MISSING_TRANSACTION_ID);
        }
        consoleLog.debug("transactionId: " + id);
        // For "SYNC_NEEDED" the server listing is merged before `transactionStarted` fires, so
        // listeners see a fully populated change set.
        if ("SYNC_NEEDED".equals(rebelResponse)) {
          consoleLog.info(getLoggingPrefix() + "Project requires full synchronization");
          synchronize(response);
        }

        for (EventListener l : listeners) {
          l.transactionStarted();
        }

        return;
      }
      else if ("ERR_DUPLICATE_DEPLOYMENT_ID".equals(rebelResponse)) {
        consoleLog.error(getLoggingPrefix() +
            "Error: Multiple deployments on remote server have identical remote module IDs. " +
            "Top-level module IDs should not match! " +
            "Set module IDs to unique values by editing rebel-remote.xml in the IDE, then redeploy the module.");
        throw new RemotingException(ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID, response.getServerVersion());
      }
      else if ("ERROR".equals(rebelResponse) && "No valid license.".equals(response.getResponseMessage())) {
        consoleLog.error(getLoggingPrefix() + "Error: No valid license on IDE (client) side. Activate and try again.");
        throw new RemotingException(ErrorCode.ERR_NO_VALID_LICENSE, response.getServerVersion());
      }
      else if ("ERR_ENCRYPTION_NOT_ENABLED".equals(rebelResponse)) {
        throw RemotingException.fromServerResponse(rebelResponse, response.getResponseMessage(),
            response.getServerVersion());
      }

      // Builds the log text from the message followed by the bracketed code. For example, message
      // "Bad request" with code "ERROR" gives "Bad request[ERROR]", and two nulls give
      // "<null>[<null>]".
      String nonNullResponseMessage = response.getResponseMessage();
      String errorMessage = (nonNullResponseMessage == null ? "<null>" : nonNullResponseMessage);
      String errorCodeMessage = (rebelResponse == null ? "[<null>]" : "[" + rebelResponse + "]");

      errorMessage += errorCodeMessage;

      log.error(getLoggingPrefix() + "Server responded with an error: " + errorMessage);

      throw RemotingException.fromServerResponse(rebelResponse, response.getResponseMessage(),
          response.getServerVersion());
    }
    catch (RemotingException e) {
      log.error(getLoggingPrefix() + "Synchronization failed! " + e.getMessage());

      throw e;
    }
  }

  public void synchronize() {
    // The prefix is set statically on `ConsoleLog`, so it applies to all console logging, not just
    // this instance. The third run in the process logs with "[tr_3] ".
    ConsoleLog.setLogPrefix("[tr_" + instanceCounter.incrementAndGet() + "] ");
    try {
      begin();
      addFileActionsToTransaction();

      if (upload()) {
        commit();
      }
      else {
        rollback();
      }
    }
    catch (Throwable e) {

      boolean expected = false;
      if (e instanceof RemotingException) {
        RemotingException re = (RemotingException) e;
        RemotingException.ErrorCode ec = re.getErrorCode();
        if (ErrorCode.ERR_UNKNOWN_REBEL_HASH.equals(ec)
            || ErrorCode.ERR_UNKNOWN_REBEL_ID.equals(ec)) {
          consoleLog.info(getLoggingPrefix() + e.getMessage());
          expected = true;
        }
      }

      if (!expected) {
        consoleLog.error(getLoggingPrefix() + "Synchronization failed! " + e.getMessage(), e);
      }
      setException(e);
    }

  }

  void setException(Throwable exception) {
    failureException = exception;
  }

  /**
   * Goes through the hash-checking `addFile`, so files whose hash matches the per-server cache are
   * dropped here.
   */
  protected void addFileActionsToTransaction() {
    for (FileAction fa : project.getFilesForSync()) {
      addFile(fa.src, fa.opType);
    }
  }

  /**
   * Entries from the server's listing go straight to the private `addFile(RebelAction)`, skipping
   * both `isAlreadyInList` and the hash cache.
   */
  protected void synchronize(RemotingHttpResponse response) {
    for (EventListener l : listeners) {
      l.synchronizationStarting();
    }

    String depId = response.getDeploymentId();
    // A missing deployment id aborts before the listing is read, so `synchronizationFinished` is
    // not fired for this run.
    if (depId == null || depId.length() == 0) {
      consoleLog.error(getLoggingPrefix() + "Remote server did not return a deploymentId");
      throw new RemotingException(ErrorCode.ERR_MISSING_DEPLOYMENT_ID);
    }
    setDeploymentId(depId);
    logUsedDirectories();

    for (RebelAction a : Synchronizer.synchronizeList(this, response.getResponseBody())) {
      addFile(a);
    }

    for (EventListener l : listeners) {
      l.synchronizationFinished();
    }
  }

  private void logUsedDirectories() {
    Configuration configuration = project.getConf();
    logDirPaths(configuration.getClassPaths());
    for (Link link : configuration.getWebPaths()) {
      logDirPaths(link.dirs);
    }
  }

  private void logDirPaths(List<Dir> dirs) {
    for (Dir classPathDir : dirs) {
      consoleLog.info("{}Using directory '{}' for uploading", getLoggingPrefix(), classPathDir.getAbsolutePath());
    }
  }

  /**
   * Returns null both when no URL is configured and when the URI cannot be converted to a URL.
   * `begin` turns that null into `INVALID_URL`, and the hash cache is looked up by this same
   * value.
   */
  public URL getUrl() {
    if (remoteServer.getUrl() != null) {
      try {
        return remoteServer.getUrl().toURL();
      }
      catch (MalformedURLException e) {
        consoleLog.warn("Failed to convert URI [" + remoteServer.getUrl() + "]");
      }
    }
    return null;
  }

  /**
   * Returns false when the caller should go on and record the event. That happens when the path is
   * not pending, when a re-add cancels a pending delete, or when the new file compares newer than
   * the pending change, which is then removed so it can be replaced. For example, with pending
   * change A and new event B where `project.compare(B, A) > 0`, A is dropped and B proceeds to the
   * hash check. A delete for an already pending path is always reported as present and ignored.
   */
  private boolean isAlreadyInList(RebelFile fileRes, OpType opType) {
    RemotePathKey key = fileRes.getRemotePathKey();
    if (!removedFileMap.containsKey(key) && !changedFileMap.containsKey(key)) {
      return false;
    }

    consoleLog.debug("File is already in sync list {}", fileRes);

    if (opType == OpType.fileAdded && !changedFileMap.containsKey(key) && removedFileMap.containsKey(key)) {
      consoleLog.debug("removing 'delete' event");
      // the file was re-added, so the pending 'delete' is dropped
      removedFileMap.remove(key);
      return false;
    }
    else if (opType != OpType.fileDeleted && changedFileMap.containsKey(key)) {
      RebelAction en = changedFileMap.get(key);
      int cmp = project.compare(fileRes, en.rebelFile);
      if (cmp > 0) {
        //replacing already present event with the 'modified' more recent one
        consoleLog.debug("removing 'modified' event");
        changedFileMap.remove(key);
        return false;
      }
      else {
        return true;
      }
    }
    else {
      return true;
    }
  }

  public RemotingHttpResponse uploadFile(RebelAction rebelAction) throws IOException {
    return remotingClient.uploadFile(rebelAction);
  }

  /**
   * For non-delete events, a null hash or a hash equal to the cached one yields `NOT_CHANGED`.
   * Otherwise the cache is updated to the new hash here, before any upload takes place. For
   * example, a cached "abc" with a current "abd" stores "abd" and queues the action.
   */
  AddFileResult addFile(RebelFile fileRes, OpType opType) {
    if (isAlreadyInList(fileRes, opType)) {
      return AddFileResult.ALREADY_IN_TRANSACTION;
    }

    Map<String, String> hashCache = project.getHashCache(getUrl());

    String path = fileRes.getSource().getPath();
    if (opType != OpType.fileDeleted) {
      String hash = fileRes.getSource().getHash();
      if (hash == null) {
        consoleLog.debug("Detected null hash for file " + fileRes);
        return AddFileResult.NOT_CHANGED;
      }
      String cached = hashCache.get(path);

      if (hash.equals(cached)) {
        consoleLog.debug("File is not modified, skipping upload: " + fileRes);
        return AddFileResult.NOT_CHANGED;
      }

      consoleLog.debug(String.format("File hashes differ: fileHash=%s cached=%s %s", hash, cached, fileRes));

      hashCache.put(path, hash);
    }
    else if (deleteFilesOnSync) {
      consoleLog.debug(String.format("File '%s' deleted, removing hash from hashcache", path));
      hashCache.remove(path);
    }
    addFile(new RebelAction(fileRes, opType));

    return AddFileResult.OK;
  }

  /**
   * Compares against map values using `RebelAction` equality, not against keys. A different action
   * for the same path is therefore not rejected, and it overwrites the earlier one through `put`.
   */
  private boolean isFileAlreadyPresent(RebelAction rebAction, Collection<RebelAction> actions) {
    return (rebAction != null) && actions.contains(rebAction);
  }

  /**
   * Listeners receive `fileAdded` even when the action was rejected as a duplicate or a delete was
   * dropped.
   */
  private void addFile(RebelAction rebAction) {
    RemotePathKey key = rebAction.rebelFile.getRemotePathKey();
    // Only deletions may lack a `Source`; any other action without one aborts with `IO_EXCEPTION`.
    if (rebAction.rebelFile.getSource() == null && rebAction.opType != OpType.fileDeleted) {
      consoleLog.error(getLoggingPrefix() + "Error: missing Source");
      throw new RemotingException(ErrorCode.IO_EXCEPTION);
    }

    if (rebAction.opType == OpType.fileDeleted) {
      if (deleteFilesOnSync) {
        if (!isFileAlreadyPresent(rebAction, removedFileMap.values())) {
          removedFileMap.put(key, rebAction);
        }
        else {
          consoleLog.debug("Rejected duplicated action to a removed file [" + rebAction + ']');
        }
      }
    }
    else {
      if (!isFileAlreadyPresent(rebAction, changedFileMap.values())) {
        changedFileMap.put(key, rebAction);
      }
      else {
        consoleLog.debug("Rejected duplicated action to a modified file [" + rebAction + ']');
      }
    }

    for (EventListener l : listeners) {
      l.fileAdded(rebAction);
    }
  }

  /**
   * Unlike `synchronize()`, a `RemotingException` here is only logged and not stored. Interruption
   * of the wait propagates to the caller.
   */
  public void uploadAndCommit() throws InterruptedException {
    try {
      if (upload()) {
        commit();
      }
      else {
        rollback();
      }
    }
    catch (RemotingException e) {
      consoleLog.error(getLoggingPrefix() + e.getMessage(), e);
    }

  }

  /**
   * Deletions are uploaded before changes, and each batch finishes before the next starts. The
   * `&=` still runs the change batch even when the delete batch reported failure.
   */
  protected boolean upload() throws InterruptedException {
    for (EventListener l : listeners) {
      l.transactionUploadBegins(this);
    }

    consoleLog.debug("Uploading {} removed files to {}", removedFileMap.size(), getUrl());
    boolean success = uploadList(removedFileMap.values());

    consoleLog.debug("Uploading {} changed files to {}", changedFileMap.size(), getUrl());
    success &= uploadList(changedFileMap.values());

    return success;
  }

  /**
   * An empty collection succeeds without creating a pool. Each action receives this transaction
   * before it is handed to the pool.
   */
  private boolean uploadList(Collection<RebelAction> actions) throws InterruptedException {
    if (actions.size() == 0) {
      return true;
    }

    ExecutorService pool = Executors.newFixedThreadPool(NR_THREADS);

    for (RebelAction rebAction : actions) {
      rebAction.transaction = this;
      pool.execute(rebAction);
    }
    pool.shutdown();
    // wait for the uploads to finish, unless the user cancels
    do {
      pool.awaitTermination(1, TimeUnit.SECONDS);
      if (pool.isTerminated()) {
        break;
      }
      else if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
        List<Runnable> notExecutedTasks = pool.shutdownNow();
        consoleLog.warn("Number of skipped files due to cancel request: " + notExecutedTasks.size());
        return false;
      }
    } while (true);

    // Reads the shared flag, so a failure reported during an earlier batch also makes this batch
    // report false.
    return listUploadSucceeded.get();
  }

  protected void commit() {
    for (EventListener l : listeners) {
      l.commitStarting();
    }

    consoleLog.debug("Committing transaction");
    RemotingHttpResponse response = remotingClient.commitTransaction();
    // Only an exact "OK" counts as success. `commited(true)` and `finished(true)` are sent to each
    // listener in turn.
    if (response.getRebelResponse().equals("OK")) {
      for (EventListener l : listeners) {
        l.commited(true);
        l.finished(true);
      }
    }
    else {
      consoleLog.error(getLoggingPrefix() + "Failed to commit: " + response.getResponseMessage());
      throw new RemotingException(ErrorCode.ERR_COMMIT_FAILED);
    }
  }

  /**
   * Asks the server to discard the transaction. When the failure message is empty, the raw
   * response code is logged instead.
   */
  protected void rollback() {
    for (EventListener l : listeners) {
      l.rollbackStarting();
    }

    consoleLog.warn(getLoggingPrefix() + "Rolling back transaction");
    RemotingHttpResponse response = remotingClient.rollbackTransaction();
    String rebelResponse = response.getRebelResponse();
    if (rebelResponse.equals("OK")) {
      for (EventListener l : listeners) {
        l.rolledBack(true);
        l.finished(false);
      }
    }
    else {
      String errorMessage = response.getResponseMessage();
      if (errorMessage == null || errorMessage.length() == 0) {
        errorMessage = rebelResponse;
      }
      consoleLog.error(getLoggingPrefix() + "Rollback failed: " + errorMessage);
      throw new RemotingException(ErrorCode.ERR_ROLLBACK_FAILED);
    }
  }

  public void close() {
    remotingClient.close();
  }

  protected int getRemovedFilesSize() {
    return removedFileMap.size();
  }

  protected int getChangedFilesSize() {
    return changedFileMap.size();
  }

  /**
   * Returns a new list with changes first and deletions after; modifying it does not affect the
   * pending maps.
   */
  public List<RebelAction> getChanges() {
    List<RebelAction> actions = new ArrayList<RebelAction>();
    actions.addAll(changedFileMap.values());
    actions.addAll(removedFileMap.values());
    return actions;
  }

  public final String getLoggingPrefix() {
    return String.format("[Project %s, server %s] ",
        getProject().getName(),
        getRemoteServer().getNameOrUrl());
  }

  /**
   * One-way switch read by `uploadList`; once called, the transaction can no longer commit through
   * `upload`.
   */
  public void notifyUploadFailure() {
    listUploadSucceeded.set(false);
  }
}
