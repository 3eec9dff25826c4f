/*
 * Turns the x-rebel-* headers of a remoting request into one object, checks them, and works out
 * where an uploaded resource should land. parseAndValidate reads every header and looks up the
 * module config and any active Transaction by the rebel id. It then picks the request type and
 * runs validate, which stops at the first failed check and records it through setError. Fields are
 * filled in even when validation fails, so callers must check isValid first.
 */
package org.zeroturnaround.jrebel.remoting;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Remoting;
import org.zeroturnaround.javarebel.RemotingConf;

public class RemotingRequestMetadata {

  /**
   * Active transactions shared by all requests and keyed by rebel id, so each module has at most
   * one current Transaction; Hashtable synchronises each single get and put.
   */
  public static final Map transactions = new Hashtable();

  public HttpServletRequest request;
  public HttpServletResponse response;
  public RebelServletContext context;

  public String requestType; // transaction or upload
  public boolean isValid;

  /**
   * Set only by setError, so both this and respMessage stay null for a valid request.
   */
  public String respCode;
  public String respMessage;

  public RemotingConf conf;

  public String rebelId;
  public String deploymentId;
  public String sessionId;

  public String transactionCmd; // e.g. commit or rollback
  public String transactionId;
  /**
   * Looked up by rebel id, not by transactionId; validate later checks that the two ids agree.
   */
  public Transaction transaction;

  public String rebelPath;
  public String restype;
  public String optype;
  public String fileHash;

  public void setError(String respCode, String errMessage) {
    this.isValid = false;
    this.respCode = respCode;
    this.respMessage = errMessage;
  }

  public File getDestinationRoot() {
    // Any non-null restype other than exactly "classpath", "web" included, selects the web
    // destination.
    return this.restype.equals(ResTypes.CLASSPATH) ? this.conf.classpathDestination : this.conf.webDestination;
  }

  public File getDestinationPath() {
    File root = getDestinationRoot();
    // A null root makes File resolve the path on its own, relative to the working directory, which
    // matches the new File("") used for the check below.
    File destination = new File(root, normaliseRebelPath(this.rebelPath));
    try {
      String rootPath = (root != null ? root : new File("")).getCanonicalPath();
      String destinationPath = destination.getCanonicalPath();
      // The separator is appended so that a sibling such as /srv/app2 does not pass as lying under
      // /srv/app; a root that already ends with one, such as /, is left as is.
      String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
      // Canonical paths collapse .. and links, so with root /srv/app the path ../etc/x becomes
      // /srv/etc/x, fails both tests and is rejected; the root itself is allowed.
      if (!destinationPath.equals(rootPath) && !destinationPath.startsWith(rootPrefix)) {
        throw new IllegalArgumentException("Path '" + this.rebelPath + "' is outside of the destination root");
      }
    }
    catch (IOException e) {
      // An I/O failure while canonicalising also becomes an IllegalArgumentException, so every bad
      // path surfaces as the same unchecked type.
      throw new IllegalArgumentException("Cannot resolve path '" + this.rebelPath + "'");
    }
    return destination;
  }

  private String normaliseRebelPath(String rebelPath) {
    return this.rebelPath.replace('/', File.separatorChar);
  }

  /**
   * Never returns null and does not throw for missing headers; the casts assume an HTTP request
   * and response.
   */
  public static RemotingRequestMetadata parseAndValidate(ServletRequest req, ServletResponse resp, RebelServletContext context) {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) resp;
    RemotingRequestMetadata meta = new RemotingRequestMetadata();

    meta.rebelId = request.getHeader("x-rebel-id");
    meta.sessionId = request.getHeader("x-rebel-sessionId");
    meta.deploymentId = request.getHeader("x-rebel-deploymentId");
    meta.conf = Remoting.findConfig(meta.rebelId);

    meta.transactionCmd = request.getHeader("x-rebel-transaction");
    meta.transactionId = request.getHeader("x-rebel-transactionId");
    // Fetched before validation, so it may be null or carry a different id; validate decides
    // which.
    meta.transaction = (Transaction) transactions.get(meta.rebelId);

    meta.rebelPath = request.getHeader("x-rebel-path");
    meta.restype = request.getHeader("x-rebel-restype");
    meta.optype = request.getHeader("x-rebel-optype");
    meta.fileHash = request.getHeader("x-rebel-hash");

    // A transaction header wins when both headers are sent; with neither, requestType stays null
    // and validate reports an unknown command.
    if(meta.transactionCmd != null) {
      meta.requestType = RequestTypes.TRANSACTION;
    }
    else if(meta.rebelPath != null) {
      meta.requestType = RequestTypes.UPLOAD;
    }

    meta.request = request;
    meta.response = response;
    meta.context = context;

    validate(meta);

    return meta;
  }

  /**
   * The first failure wins, in this order: module id, known config, session id, deployment id,
   * type-specific headers, then the transaction match. An empty deploymentId passes, since only
   * null is checked.
   */
  private static void validate(RemotingRequestMetadata meta) {
    if(meta.rebelId == null || meta.rebelId.trim().length() == 0) {
      meta.setError("ERR_MISSING_REBEL_ID", "Required header 'x-rebel-id' is missing");
      return;
    }
    if(meta.conf == null) {
      meta.setError("ERR_UNKNOWN_REBEL_ID", "Module '" + meta.rebelId + "' was not found in this server");
      return;
    }
    if(meta.sessionId == null || meta.sessionId.trim().length() == 0) {
      meta.setError("ERR_MISSING_SESSION_ID", "Required header 'x-rebel-sessionId' is missing");
      return;
    }
    if(meta.deploymentId == null) {
      meta.setError("ERR_MISSING_DEPLOYMENT_ID", "Required header 'x-rebel-deploymentId' is missing");
      return;
    }
    if(RequestTypes.TRANSACTION.equals(meta.requestType)) {
      meta.requestType = RequestTypes.TRANSACTION;
      meta.transactionCmd = meta.transactionCmd.trim();

      // Only commit and rollback require a transactionId; any other command value passes here
      // without one.
      if((meta.transactionCmd.equals("commit") || meta.transactionCmd.equals("rollback")) && (meta.transactionId == null || meta.transactionId.trim().length() == 0)) {
        meta.setError("ERR_MISSING_TRANSACTION_ID", "Required header 'x-rebel-transactionId' is missing");
        return;
      }
    }
    else if(RequestTypes.UPLOAD.equals(meta.requestType)) {
      // rebelPath cannot be null here, because the upload type is chosen only when that header is
      // present.
      if(meta.rebelPath.trim().length() == 0) {
        meta.setError("ERR_MISSING_REBELPATH", "Required header 'x-rebel-path' is missing");
        return;
      }
      if(meta.restype == null || meta.restype.trim().length() == 0) {
        meta.setError("ERR_MISSING_RESTYPE", "Required header 'x-rebel-restype' is missing");
        return;
      }
      // Only add/change needs a hash; a delete passes without one.
      if(OperationTypes.ADD_CHANGE.equals(meta.optype) && (meta.fileHash == null || meta.fileHash.trim().length() == 0)) {
        meta.setError("ERR_MISSING_FILEHASH", "Required header 'x-rebel-hash' is missing");
        return;
      }
      if(meta.transactionId == null || meta.transactionId.trim().length() == 0) {
        meta.setError("ERR_MISSING_TRANSACTION_ID", "Required header 'x-rebel-transactionId' is missing");
        return;
      }
      if(meta.optype == null || meta.optype.trim().length() == 0) {
        meta.setError("ERR_MISSING_OPTYPE", "Required header 'x-rebel-optype' is missing");
        return;
      }

    }
    else {
      meta.setError("ERR_UNKNOWN_COMMAND", "Unknown command. Expected either x-rebel-transaction or x-rebel-path header");
      return;
    }
    // Covers every request type that sent an id, e.g. an upload with a transactionId while the
    // module has no active Transaction fails here.
    if(meta.transactionId != null && meta.transaction == null) {
      meta.setError("ERR_UNKNOWN_TRANSACTION_ID", "No transaction is active for module '" + meta.rebelId + "'");
      return;
    }
    // The id sent must equal the id of the module's current Transaction; any other id is rejected
    // as a mismatch.
    if(meta.transactionId != null && meta.transaction != null && !meta.transactionId.equals(meta.transaction.id)) {
      meta.setError("ERR_TRANSACTION_ID_MISMATCH", "Expected to find transactionId '" + meta.transaction.id + "', but got '" + meta.transactionId + "'. Most likely your transactionId is outdated.");
      return;
    }
    meta.isValid = true;
  }

  public String toString() {
    try {
      StringBuffer out = new StringBuffer("#RemotingRequestMetadata { ");
      // Reflection lists every field declared on the runtime class, the static transactions map
      // included; on any exception the fixed placeholder below is returned.
      Field[] fields = this.getClass().getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        out.append(fields[i].getName() + "=" + fields[i].get(this) + "; ");
      }
      out.append(" } ");
      return out.toString();
    }
    catch (Exception e) {
    }
    return "RemotingRequestMetadata {} ";
  }

  public static class RequestTypes {
    public static final String UPLOAD = "upload";
    public static final String TRANSACTION = "transaction";
  }

  public static class ResTypes {
    public static final String CLASSPATH = "classpath";
    public static final String WEB = "web";
  }

  /**
   * Values of x-rebel-optype, compared with equals, so they must match exactly, case included.
   */
  public static class OperationTypes {
    public static final String ADD_CHANGE = "add/change";
    public static final String DELETE = "delete";
  }

}
