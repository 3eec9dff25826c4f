package com.talnolio.jrebel.remoting;

/**
 * Tells a running transaction that the user cancelled it (e.g. the IDE's progress dialog).
 */
public interface CancellationTrigger {

  boolean isAborted();
}
