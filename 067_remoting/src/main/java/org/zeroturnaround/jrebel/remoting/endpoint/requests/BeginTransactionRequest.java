/*
 * Opens a remoting transaction: the constructor reads the session and deployment headers and
 * rejects a missing session id, then execute asks remotingApp to begin the transaction. When that
 * transaction needs a sync, the response body lists hash codes, one per line.
 */
package org.zeroturnaround.jrebel.remoting.endpoint.requests;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.remoting.Transaction;
import org.zeroturnaround.jrebel.remoting.endpoint.ErrorCodes;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingException;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingRequest;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingRequestHandler;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingResponse;

public class BeginTransactionRequest extends RemotingRequest {

  /**
   * Field initializers run after super(builder) returns, so headers is already filled when these
   * are read; deploymentId has no null check and is passed on as is.
   */
  private final String sessionId = headers.get("x-rebel-sessionId");
  private final String deploymentId = headers.get("x-rebel-deploymentId");

  public BeginTransactionRequest(RemotingRequestHandler builder) {
    super(builder);
    if (sessionId == null) {
      throw new RemotingException(ErrorCodes.MISSING_SESSION_ID, "SessionId is missing");
    }
  }

  public RemotingResponse execute() {
    logger.log("Starting transaction");

    Transaction transaction = remotingApp.beginTransaction(sessionId, deploymentId);

    RemotingResponse resp = new RemotingResponse();
    resp.setHeader("x-rebel-transactionId", transaction.getId());
    if (transaction.syncNeeded()) {
      logger.log("Sync needed");
      resp.setHeader("x-rebel-response", "SYNC_NEEDED");
      resp.setHeader("x-rebel-deploymentId", remotingApp.getDeploymentId());
      writeHashCodes(transaction, resp);
    } else {
      resp.setHeader("x-rebel-response", "OK");
    }
    return resp;
  }

  private void writeHashCodes(Transaction tx, RemotingResponse resp) {
    logger.log("Writing hash codes");

    try {
      // The writer is flushed but never closed, so the flush is what pushes buffered text into the
      // response stream; any IOException becomes an UNKNOWN RemotingException.
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
      write(tx.getClasspathHashes(), out);
      Map webHashes = tx.getWebHashes();
      if (webHashes != null) {
        // Adds an empty line between the classpath block and the web block, e.g. "h1 a.class\n\nh2
        // index.jsp\n"; with no web hashes the body ends after the classpath lines.
        out.write("\n");
        write(webHashes, out);
      }
      out.flush();
    } catch (IOException e) {
      throw new RemotingException(ErrorCodes.UNKNOWN, "Failed to get application files' hash codes");
    }
    logger.log("Successfully wrote hash codes");
  }

  private void write(Map _hashes, BufferedWriter out) throws IOException {
    Iterator it = _hashes.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      // Each line is the value, a space, then the key, in the map's iteration order.
      out.write(entry.getValue() + " " + entry.getKey() + "\n");
    }
  }
}
