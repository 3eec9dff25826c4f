package org.zeroturnaround.javarebel;

/**
 * The licensing's log: the agent's {@link Logger}, under the name of the licensing part that
 * writes ("Licensing", "Licensing-LS", "Licensing-myJRebel").
 */
public interface LicensingLogger extends Logger {
}
