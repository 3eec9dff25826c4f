package org.zeroturnaround.javarebel.reporting;

/**
 * The kinds of report messages; the name is the event name sent.
 */
public enum MessageType {
  Register, Activate, Reload, Configured, Startup, Stats, TechStack, Multicast, Connectivity, Nps, IdeSupport, IdeSetupGuide
}
