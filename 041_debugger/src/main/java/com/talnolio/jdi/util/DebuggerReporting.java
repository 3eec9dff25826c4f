package com.talnolio.jdi.util;

/**
 * Where the debugger reports the debug sessions it runs, for the usage statistics.
 */
public interface DebuggerReporting {

  /** A remote debug session started; the round trip of its first request, if measured. */
  void registerRemoteSession(Long requestRoundTripTime);

  void registerRemoteSessionEnd(long sessionTimeMillis, int numberOfRequests);

  void registerLocalSession();
}
