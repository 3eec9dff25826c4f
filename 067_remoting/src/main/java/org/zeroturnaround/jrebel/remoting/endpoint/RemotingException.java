/*
 * Unchecked exception that carries a protocol error code next to its message;
 * RemotingRequestHandler.execute sends that code back in the x-rebel-response header.
 */
package org.zeroturnaround.jrebel.remoting.endpoint;

public class RemotingException extends RuntimeException {

  private static final long serialVersionUID = -4115266197766929512L;
  private final String code;

  public RemotingException(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public RemotingException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getErrCode() {
    return code;
  }
}
