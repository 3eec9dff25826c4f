/*
 * Defines the string codes carried by RemotingException when a remoting request is rejected or
 * fails: request classes throw them for missing headers, and UNKNOWN covers I/O failures such as
 * writing hash codes.
 */
package org.zeroturnaround.jrebel.remoting.endpoint;

public class ErrorCodes {

  public static final String MISSING_REBEL_ID = "ERR_MISSING_REBEL_ID";
  public static final String UNKNOWN_REBEL_ID = "ERR_UNKNOWN_REBEL_ID";
  public static final String UNKNOWN_REBEL_HASH = "ERR_UNKNOWN_REBEL_HASH";
  public static final String ENCRYPTION_NOT_ENABLED = "ERR_ENCRYPTION_NOT_ENABLED";
  public static final String AUTHORISATION_REQUIRED = "ERR_AUTHORISATION_REQUIRED";
  public static final String SIGNATURE_INVALID = "ERR_SIGNATURE_INVALID";

  /**
   * Missing-header codes, thrown from request constructors before execute runs when a required
   * x-rebel header is null.
   */
  public static final String MISSING_SESSION_ID = "ERR_MISSING_SESSION_ID";
  public static final String MISSING_DEPLOYMENT_ID = "ERR_MISSING_DEPLOYMENT_ID";
  public static final String MISSING_TRANSACTION_ID = "ERR_MISSING_TRANSACTION_ID";
  public static final String MISSING_REBELPATH = "ERR_MISSING_REBELPATH";
  public static final String MISSING_RESTYPE = "ERR_MISSING_RESTYPE";
  public static final String MISSING_FILEHASH = "ERR_MISSING_FILEHASH";
  public static final String MISSING_OPTYPE = "ERR_MISSING_OPTYPE";

  public static final String UNKNOWN_TRANSACTION_ID = "ERR_UNKNOWN_TRANSACTION_ID";
  public static final String TRANSACTION_ID_MISMATCH = "ERR_TRANSACTION_ID_MISMATCH";

  public static final String UNKNOWN_COMMAND = "ERR_UNKNOWN_COMMAND";

  /**
   * Catch-all code; BeginTransactionRequest uses it when writing the hash listing throws
   * IOException.
   */
  public static final String UNKNOWN = "ERR_UNKNOWN";
}
