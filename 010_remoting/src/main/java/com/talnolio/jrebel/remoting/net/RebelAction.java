/*
 * A Runnable that performs one upload or deletion of a remote resource inside a Transaction and
 * reports its progress to the transaction's event listeners. The transaction field must be set
 * before run. run tells listeners the upload is starting, hands this action to
 * transaction.uploadFile and then reports success or failure. Two actions are equal when they
 * refer to equal RebelFile objects, whatever their opType.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class RebelAction implements Runnable {

  private final static ConsoleLog consoleLog = ConsoleLog.getInstance(RebelAction.class);
  /**
   * Shared by all instances; numbers each run for the log prefix.
   */
  private static final AtomicInteger instanceCounter = new AtomicInteger();

  public final RebelFile rebelFile;
  public final OpType opType;
  /**
   * Public and not set by the constructor; run dereferences it, so it has to be assigned first.
   */
  public Transaction transaction;

  public RebelAction(RebelFile rebelFile, OpType opType) {
    this.rebelFile = rebelFile;
    this.opType = opType;
  }

  @Override
  public void run() {
    // Each call to run takes the next number, so the first run logs with "[upload_1] " and the
    // second with "[upload_2] ".
    ConsoleLog.setLogPrefix("[upload_" + instanceCounter.incrementAndGet() + "] ");

    for (EventListener l : transaction.getEventListeners())
      l.fileUploadStarting(this);

    consoleLog.debug("Sending {} request: '{}'", opType, rebelFile.getRemotePath());

    try {
      if(opType == OpType.fileDeleted)
        consoleLog.info(transaction.getLoggingPrefix() + "Deleting remote resource '{}'", rebelFile.getRemotePath());
      else
        consoleLog.info(transaction.getLoggingPrefix() + "Uploading resource '{}' as '{}'", rebelFile.getSource().getPath(), rebelFile.getRemotePath());

        RemotingClient.RemotingHttpResponse resp = transaction.uploadFile(this);

        // Any rebel response other than exactly "OK" becomes ERR_UPLOAD_FAILED, so the catch block
        // below handles it like any other failure.
        if (!(resp.getRebelResponse().equals("OK"))) {
          consoleLog.error("Failed to upload: Response code != OK; Response is " + resp.getResponseMessage());
          throw new RemotingException(RemotingException.ErrorCode.ERR_UPLOAD_FAILED);
        }

        for (EventListener l : transaction.getEventListeners())
          l.fileUploaded(this, true);

    }
    catch (Throwable t) {
      // Catching Throwable also covers exceptions thrown by listeners in the success loop; in that
      // case a listener may receive both a true and a false result.
      transaction.notifyUploadFailure();

      consoleLog.error("{}Error uploading resource: {}", transaction.getLoggingPrefix(), t.getMessage());
      // Logs the whole throwable when it has no message, since the line above would then show only
      // null.
      if(t.getMessage() == null)
        consoleLog.error(t);

      for (EventListener l : transaction.getEventListeners())
        l.fileUploaded(this, false);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;

    if (obj == this)
      return true;

    if (getClass() == obj.getClass()) {
      RebelAction other = (RebelAction) obj;
      // Only rebelFile is compared and opType is ignored; if either file is null, the two actions
      // are unequal unless they are the same object.
      return rebelFile != null && other.rebelFile != null ?
          rebelFile.equals(other.rebelFile) : false;
     }

    return false;
  }

  @Override
  public int hashCode() {
    // Agrees with equals by hashing only rebelFile.
    return rebelFile.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RebelAction{");
    sb.append("opType=").append(opType);
    sb.append(", rebelFile='").append(rebelFile).append("'");
    sb.append(" }");
    return sb.toString();
  }
}
