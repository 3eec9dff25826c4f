package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.RebelAction;

/**
 * Hears the steps of a transaction, in this order: transactionStarting, (synchronizationStarting,
 * fileAdded..., synchronizationFinished,) transactionStarted, fileAdded..., transactionUploadBegins,
 * fileUploadStarting/fileUploaded per file (on the upload threads), then commitStarting, commited,
 * finished(true) or rollbackStarting, rolledBack, finished(false).
 */
public interface EventListener {

  void transactionStarting();

  void synchronizationStarting();

  void synchronizationFinished();

  void transactionStarted();

  void fileAdded(RebelAction action);

  void transactionUploadBegins(Transaction transaction);

  void fileUploadStarting(RebelAction action);

  void fileUploaded(RebelAction action, boolean success);

  void commitStarting();

  void commited(boolean success);

  void rollbackStarting();

  void rolledBack(boolean success);

  void finished(boolean success);
}
