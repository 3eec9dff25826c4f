package org.zeroturnaround.javarebel.service;

/**
 * Priorities of the service request listeners, as their request listeners have: EJBs are reloaded
 * before the CDI container restarts.
 */
public class ServiceRequestPriority {

  public static final int EJB = 100;

  public static final int CDI = -2;
}
