/*
 * Hooks into request handling so that Axis2WasReloader.checkAndReload runs before requests are
 * processed, with no work on raw requests or afterwards.
 */
package org.zeroturnaround.jrebel.integration.axis2.was;

import org.zeroturnaround.javarebel.RequestListener;

public class Axis2WasRequesListener implements RequestListener {
  @Override
  public boolean rawRequest(Object context, Object request, Object response) {
    // Returning false leaves the request to normal processing.
    return false;
  }

  @Override
  public void beforeRequest() {
    Axis2WasReloader.checkAndReload();
  }

  @Override
  public void requestFinally() {
  }

  @Override
  public int priority() {
    return 0;
  }
}
