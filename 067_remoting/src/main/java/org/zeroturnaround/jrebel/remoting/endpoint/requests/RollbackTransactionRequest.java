package org.zeroturnaround.jrebel.remoting.endpoint.requests;

import org.zeroturnaround.jrebel.remoting.endpoint.RemotingRequestHandler;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingResponse;
import org.zeroturnaround.jrebel.remoting.endpoint.TransactionAwareRequest;

public class RollbackTransactionRequest extends TransactionAwareRequest {

  public RollbackTransactionRequest(RemotingRequestHandler builder) {
    super(builder);
  }

  public RemotingResponse execute() {
    logger.log("Rolling back transaction " + transaction.getId());
    transaction.rollback();
    remotingApp.endTransaction(transaction);
    return new RemotingResponse("OK");
  }
}
