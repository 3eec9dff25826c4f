package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.RebelAction;

/**
 * An EventListener that does nothing; override the steps to hear.
 */
public abstract class BaseEventListener implements EventListener {

  public void transactionStarting() {}

  public void synchronizationStarting() {}

  public void synchronizationFinished() {}

  public void transactionStarted() {}

  public void fileAdded(RebelAction action) {}

  public void transactionUploadBegins(Transaction transaction) {}

  public void fileUploadStarting(RebelAction action) {}

  public void fileUploaded(RebelAction action, boolean success) {}

  public void commitStarting() {}

  public void commited(boolean success) {}

  public void rollbackStarting() {}

  public void rolledBack(boolean success) {}

  public void finished(boolean success) {}
}
