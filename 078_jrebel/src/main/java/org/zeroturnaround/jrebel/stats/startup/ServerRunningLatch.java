package org.zeroturnaround.jrebel.stats.startup;

import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

/**
 * Counts what the server's start still waits for: the start itself (one) and each application
 * deployment under way. When nothing is left, the server runs: reported once as the statistics
 * item of type "server", with the milliseconds since the JVM started.
 */
public class ServerRunningLatch {

  private static int count = 1;

  public static synchronized void countUp() {
    if (count > 0)
      count++;
  }

  public static void countDown() {
    synchronized (ServerRunningLatch.class) {
      if (count == 0 || --count > 0)
        return;
    }
    StatisticsCollectorFactory.getInstance().addStatisticsItem("server", "started",
        String.valueOf(System.currentTimeMillis() - java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime()));
  }
}
