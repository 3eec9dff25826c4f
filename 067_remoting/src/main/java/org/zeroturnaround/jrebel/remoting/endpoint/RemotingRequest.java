/*
 * Base for one remoting command. Each subclass gets the handler, the module the handler resolved
 * and the handler's headers, and its execute method produces the RemotingResponse that the handler
 * writes back.
 */
package org.zeroturnaround.jrebel.remoting.endpoint;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingApp;

public abstract class RemotingRequest {

  public static class ResTypes {

    public static final String CLASSPATH = "classpath";
    public static final String WEB = "web";
  }

  public static class OperationTypes {

    public static final String ADD_CHANGE = "add/change";
    public static final String DELETE = "delete";
  }

  protected static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  protected final RemotingRequestHandler handler;
  protected final RemotingApp remotingApp;
  protected final CaseInsensitiveMap headers;

  /**
   * Headers are taken from the handler after any decryption, so subclasses see plain names and
   * values even for encrypted calls.
   */
  public RemotingRequest(RemotingRequestHandler builder) {
    this.handler = builder;
    this.remotingApp = builder.getRemotingApp();
    this.headers = builder.getHeaders();
  }

  public abstract RemotingResponse execute();

}
