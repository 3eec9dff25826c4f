package org.zeroturnaround.jrebel.remoting.endpoint.requests;

import org.zeroturnaround.jrebel.remoting.endpoint.RemotingRequestHandler;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingResponse;
import org.zeroturnaround.jrebel.remoting.endpoint.TransactionAwareRequest;

public class CommitTransactionRequest extends TransactionAwareRequest {

  public CommitTransactionRequest(RemotingRequestHandler builder) {
    super(builder);
  }

  public RemotingResponse execute() {
    try {
      transaction.commit();
    }
    finally {
      remotingApp.endTransaction(transaction);
    }
    return new RemotingResponse("OK");
  }
}
