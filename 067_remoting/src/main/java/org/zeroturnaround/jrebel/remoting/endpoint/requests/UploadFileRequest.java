/*
 * Records one file change within an open transaction: the constructor checks the path,
 * resource-type, operation-type and hash headers, and execute wraps them in a RebelFile added to
 * the inherited transaction.
 */
package org.zeroturnaround.jrebel.remoting.endpoint.requests;

import java.io.InputStream;

import org.zeroturnaround.javarebel.remoting.RebelFile;
import org.zeroturnaround.jrebel.remoting.IoUtil;
import org.zeroturnaround.jrebel.remoting.endpoint.ErrorCodes;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingException;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingRequestHandler;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingResponse;
import org.zeroturnaround.jrebel.remoting.endpoint.TransactionAwareRequest;

public class UploadFileRequest extends TransactionAwareRequest {

  private final String rebelPath = headers.get("x-rebel-path");
  private final String resType = headers.get("x-rebel-restype");
  private final String opType = headers.get("x-rebel-optype");
  private final String fileHash = headers.get("x-rebel-hash");

  public UploadFileRequest(RemotingRequestHandler builder) {
    super(builder);
    if (rebelPath == null) {
      throw new RemotingException(ErrorCodes.MISSING_REBELPATH, "File path missing from request");
    }
    if (resType == null) {
      throw new RemotingException(ErrorCodes.MISSING_RESTYPE, "ResType missing from request");
    }
    if (opType == null) {
      throw new RemotingException(ErrorCodes.MISSING_OPTYPE, "OpType missing from request");
    }
    // A hash may be left out only for opType "delete"; every other operation, including
    // unrecognised ones, needs it.
    if (fileHash == null && !opType.equals("delete")) {
      throw new RemotingException(ErrorCodes.MISSING_FILEHASH, "FileHash missing from request");
    }
  }

  public RemotingResponse execute() {
    logger.echo("Uploading file " + rebelPath);
    
    InputStream in = null;
    try {
      // Only "add/change" reads the request body; any other opType builds the RebelFile with a
      // null stream.
      if (opType.equals("add/change")) {
        in = handler.getInputStream();
      }
      RebelFile file = new RebelFile(fileHash, rebelPath, resType, opType, in);
      transaction.addFile(file);
      return new RemotingResponse("OK");
    } finally {
      // Runs after addFile returns or throws, so the body must be read within addFile; a RebelFile
      // kept for later use would hold a closed stream.
      IoUtil.closeStream(in);
    }
  }
}
