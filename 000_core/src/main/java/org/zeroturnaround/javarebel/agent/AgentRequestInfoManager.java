package org.zeroturnaround.javarebel.agent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RequestData;
import org.zeroturnaround.javarebel.RequestInfoManager;
import org.zeroturnaround.javarebel.RequestListener;

/**
 * The agent's {@link RequestInfoManager}: a request listener told first about each request, that
 * keeps the last {@link #MAX_REQUESTS} of them.
 */
public class AgentRequestInfoManager implements RequestInfoManager, RequestListener {

  public static final int MAX_REQUESTS = 200;

  private final AtomicInteger ids = new AtomicInteger();
  private final LinkedList<RequestData> requests = new LinkedList<RequestData>();
  private final ThreadLocal<RequestData> current = new ThreadLocal<RequestData>();

  public RequestData getCurrentRequest() {
    return current.get();
  }

  public synchronized List<RequestData> getAllRequests() {
    return new ArrayList<RequestData>(requests);
  }

  public boolean rawRequest(Object context, Object request, Object response) {
    if (!(request instanceof RebelHttpServletRequest)) {
      current.remove();
      return false;
    }
    RebelHttpServletRequest req = (RebelHttpServletRequest) request;
    RequestData data = new RequestData(Integer.toString(ids.incrementAndGet()), req.getMethod(),
        req.getRequestURL().toString(), req.getContextPath(), System.currentTimeMillis());
    synchronized (this) {
      requests.add(data);
      if (requests.size() > MAX_REQUESTS)
        requests.removeFirst();
    }
    current.set(data);
    return false;
  }

  public void beforeRequest() {
  }

  public void requestFinally() {
    RequestData data = current.get();
    if (data != null) {
      data.setEnd(System.currentTimeMillis());
      current.remove();
    }
  }

  public int priority() {
    return Integer.MAX_VALUE;
  }
}
