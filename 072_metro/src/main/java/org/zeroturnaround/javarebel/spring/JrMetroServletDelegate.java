package org.zeroturnaround.javarebel.spring;

import java.util.List;

/**
 * Added to WSServletDelegate by WSServletDelegateCBP, so WSReloader can read the delegate's
 * servlet adapters and swap in new ones.
 */
public interface JrMetroServletDelegate {

  void setSpringReloader(Runnable reloader);

  List getAdapters();

  void updateAdapters(List newAdapters);
}
