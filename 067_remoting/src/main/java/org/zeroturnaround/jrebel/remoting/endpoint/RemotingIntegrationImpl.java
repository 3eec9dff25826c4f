package org.zeroturnaround.jrebel.remoting.endpoint;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingIntegration;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

/**
 * Answers each remoting request with a {@link RemotingRequestHandler}; a request for a module that
 * can't be found is answered with the error.
 */
public class RemotingIntegrationImpl implements RemotingIntegration {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public boolean handle(RemotingRequestFacade request, RemotingResponseFacade response) {
    try {
      try {
        new RemotingRequestHandler(request, response, null).execute();
      }
      catch (RemotingException e) {
        logger.errorEcho(e);
        response.setHeader("x-rebel-response", e.getErrCode());
        response.setHeader("x-rebel-responseMessage", e.getMessage());
      }
      response.getOutputStream().flush();
    }
    catch (Exception e) {
      logger.error(e);
    }
    return true;
  }
}
