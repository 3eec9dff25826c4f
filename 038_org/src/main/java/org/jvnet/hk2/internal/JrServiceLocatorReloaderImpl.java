package org.jvnet.hk2.internal;

/**
 * The reloader of a patched ServiceLocatorImpl: every public method of the locator calls
 * checkReload first, which reloads what changed (as the proxy does on each call). Calls the
 * reload itself makes on the locator do not reload again.
 */
public class JrServiceLocatorReloaderImpl extends JrServiceLocatorProxy {

  private volatile boolean reloading = false;

  public JrServiceLocatorReloaderImpl(ServiceLocatorImpl serviceLocator) {
    super(serviceLocator);
  }

  @Override
  public synchronized void checkReload() {
    if (reloading)
      return;
    reloading = true;
    try {
      reload();
    }
    finally {
      reloading = false;
    }
  }

  @Override
  public boolean isReloading() {
    return reloading;
  }
}
