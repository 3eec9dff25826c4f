package org.zeroturnaround.javarebel;

import java.util.List;

/**
 * Keeps the recent HTTP requests and knows the one running on the current thread.
 */
public interface RequestInfoManager {

  /** @return the request running on this thread, or null */
  RequestData getCurrentRequest();

  /** @return the recent requests, oldest first */
  List<RequestData> getAllRequests();
}
