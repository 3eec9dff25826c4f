package org.zeroturnaround.jrebel.springws;

/**
 * An endpoint mapping that can map its endpoints again; the patched MessageDispatcher.dispatch
 * calls it after a reload.
 */
public interface JrReinitialize {

  void jrReinitialize();
}
