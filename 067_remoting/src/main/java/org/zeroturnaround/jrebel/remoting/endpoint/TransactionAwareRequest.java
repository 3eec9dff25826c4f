package org.zeroturnaround.jrebel.remoting.endpoint;

import org.zeroturnaround.javarebel.remoting.Transaction;

/**
 * A request within the module's open transaction, named by x-rebel-transactionId.
 */
public abstract class TransactionAwareRequest extends RemotingRequest {

  protected final Transaction transaction;

  public TransactionAwareRequest(RemotingRequestHandler builder) {
    super(builder);
    String transactionId = headers.get("x-rebel-transactionId");
    if (transactionId == null) {
      throw new RemotingException(ErrorCodes.MISSING_TRANSACTION_ID, "TransactionId is missing");
    }
    Transaction current = remotingApp.getTransaction();
    if (current == null) {
      throw new RemotingException(ErrorCodes.UNKNOWN_TRANSACTION_ID, "No transaction is active for module '" + remotingApp.getRemotingId() + "'");
    }
    if (!transactionId.equals(current.getId())) {
      throw new RemotingException(ErrorCodes.TRANSACTION_ID_MISMATCH, "Expected transactionId '" + current.getId() + "', but got '" + transactionId + "'");
    }
    this.transaction = current;
  }
}
