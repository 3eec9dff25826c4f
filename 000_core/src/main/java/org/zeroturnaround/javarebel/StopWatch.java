package org.zeroturnaround.javarebel;

/**
 * Times an operation; {@link #stop()} logs how long it took at trace level.
 */
public interface StopWatch {

  void stop();
}
