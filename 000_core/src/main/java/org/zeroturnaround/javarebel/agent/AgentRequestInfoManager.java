package org.zeroturnaround.javarebel.agent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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

  /**
   * Reads the servlet request through reflection: the agent's loader, whose classes every loader
   * shares, needn't see the container's servlet API.
   */
  public boolean rawRequest(Object context, Object request, Object response) {
    Object method, url, contextPath;
    try {
      method = get(request, "getMethod");
      url = get(request, "getRequestURL");
      contextPath = get(request, "getContextPath");
    }
    catch (Exception e) {
      current.remove();
      return false;
    }
    RequestData data = new RequestData(Integer.toString(ids.incrementAndGet()), (String) method, url.toString(), (String) contextPath,
        System.currentTimeMillis());
    synchronized (this) {
      requests.add(data);
      if (requests.size() > MAX_REQUESTS)
        requests.removeFirst();
    }
    current.set(data);
    return false;
  }

  private static Object get(Object request, String getter) throws Exception {
    return request.getClass().getMethod(getter).invoke(request);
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
