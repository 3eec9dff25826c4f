package com.talnolio.jrebel.remoting;

/**
 * A failed remoting operation. Its error code is either the IDE side's own (INVALID_URL,
 * IO_EXCEPTION...) or the one the server answered in x-rebel-response, which has the same name.
 */
public class RemotingException extends RuntimeException {

  public enum ErrorCode {
    INVALID_URL,
    IO_EXCEPTION,
    ERR_IO_EXCEPTION,
    ERR_HTTPAUTH_REQUIRED,
    ERR_PROXY_AUTH_REQUIRED,
    ERR_NO_VALID_LICENSE,
    ERR_UPLOAD_FAILED,
    ERR_COMMIT_FAILED,
    ERR_ROLLBACK_FAILED,
    ERR_DUPLICATE_DEPLOYMENT_ID,
    // the server's codes
    ERR_UNKNOWN_REBEL_ID,
    ERR_UNKNOWN_REBEL_HASH,
    ERR_ENCRYPTION_NOT_ENABLED,
    ERR_SIGNATURE_INVALID,
    ERR_MISSING_DEPLOYMENT_ID,
    ERR_MISSING_TRANSACTION_ID,
    ERR_UNKNOWN
  }

  private final ErrorCode errorCode;

  public RemotingException(ErrorCode errorCode) {
    super(errorCode.name());
    this.errorCode = errorCode;
  }

  public RemotingException(ErrorCode errorCode, String serverVersion) {
    this(errorCode, errorCode.name(), serverVersion);
  }

  public RemotingException(ErrorCode errorCode, Throwable cause) {
    super(errorCode.name() + ": " + cause, cause);
    this.errorCode = errorCode;
  }

  private RemotingException(ErrorCode errorCode, String message, String serverVersion) {
    super(serverVersion == null ? message : message + " (server version " + serverVersion + ")");
    this.errorCode = errorCode;
  }

  /**
   * The server's answer as an exception: a code the IDE side doesn't know becomes ERR_UNKNOWN, and
   * the message is the server's where it sent one.
   */
  public static RemotingException fromServerResponse(String rebelResponse, String responseMessage, String serverVersion) {
    ErrorCode code = ErrorCode.ERR_UNKNOWN;
    for (ErrorCode c : ErrorCode.values()) {
      if (c.name().equals(rebelResponse)) {
        code = c;
      }
    }
    String message = responseMessage == null ? String.valueOf(rebelResponse) : "[" + rebelResponse + "] " + responseMessage;
    return new RemotingException(code, message, serverVersion);
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
