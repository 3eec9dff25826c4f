package com.talnolio.jrebel.remoting.fsobserver;

/**
 * Tells a project's file observer the IDE's settings (debug mode, folders to ignore): the IDE-side
 * {@link org.zeroturnaround.jrebel.ide.common.fsobserver.FSController}, as a class that the
 * project's event processor extends.
 */
public abstract class FSController implements org.zeroturnaround.jrebel.ide.common.fsobserver.FSController {
}
