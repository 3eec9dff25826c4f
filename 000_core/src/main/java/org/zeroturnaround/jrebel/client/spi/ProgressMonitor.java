package org.zeroturnaround.jrebel.client.spi;

/**
 * The IDE's progress display for a long operation, handed in by the IDE plug-in.
 */
public interface ProgressMonitor {

  /** Shows the step now running. */
  void subTask(String name);

  /** Runs a step that takes long (e.g. a child JVM) and returns its result. */
  <T, E extends Exception> T syncExecLongRunningSubTask(String name, Task<T, E> task) throws E;

  /** The operation is over. */
  void done();

  interface Task<T, E extends Exception> {
    T run(ProgressMonitor monitor) throws E;
  }
}
