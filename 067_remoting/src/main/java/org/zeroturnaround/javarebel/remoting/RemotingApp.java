package org.zeroturnaround.javarebel.remoting;

import org.zeroturnaround.javarebel.RemotingConf;

/**
 * A remote module as the requests see it: at most one transaction open at a time.
 */
public class RemotingApp {

  private final RemotingConf conf;
  private Transaction transaction;

  RemotingApp(RemotingConf conf) {
    this.conf = conf;
  }

  public String getRemotingId() {
    return conf.id;
  }

  public String getDeploymentId() {
    return conf.deploymentId;
  }

  /**
   * Opens a transaction, rolling back one left open. A sync is needed where the IDE's deployment
   * id isn't this start's.
   */
  public synchronized Transaction beginTransaction(String sessionId, String deploymentId) {
    if (transaction != null) {
      transaction.rollback();
    }
    transaction = new Transaction(conf, !conf.deploymentId.equals(deploymentId));
    return transaction;
  }

  /** @return the open transaction, or null where none is open */
  public synchronized Transaction getTransaction() {
    return transaction;
  }

  public synchronized void endTransaction(Transaction t) {
    if (transaction == t) {
      transaction = null;
    }
  }
}
