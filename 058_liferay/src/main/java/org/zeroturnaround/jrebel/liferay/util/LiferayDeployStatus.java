/*
 * Tracks the deploy status of each web context in a static map and holds back matching HTTP
 * requests while any context is still loading or reloading. Callers move a context path through
 * its states: setContextInitialized marks it loading, setContextPortalEnvInitialized marks it
 * ready, and setReloading marks it reloading again. The static initializer registers a request
 * listener that runs blockIfReloading for each raw request. That method polls loadingContexts once
 * a second until nothing is loading or the wait limit runs out.
 */
package org.zeroturnaround.jrebel.liferay.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

public class LiferayDeployStatus {
  private static final Logger log = LoggerFactory.getLogger("Liferay");

  public static final Long STATUS_UNKNOWN = Long.valueOf(0L);
  public static final Long STATUS_READY = Long.valueOf(1L);
  public static final Long STATUS_LOADING = Long.valueOf(2L);
  public static final Long STATUS_RELOADING = Long.valueOf(3L);

  /**
   * Maps a context path to one of the STATUS constants; the synchronized methods read and write it
   * under the class lock.
   */
  private static Map<String, Long> contexts = new HashMap();

  public static synchronized void setContextInitialized(String contextPath) {
    contexts.put(contextPath, STATUS_LOADING);
    log.infoEcho(contextPath + " is deployed");
  }

  public static synchronized void setContextPortalEnvInitialized(String contextPath) {
    log.infoEcho(contextPath + " is deployed and portal is ready");

    contexts.put(contextPath, STATUS_READY);
  }

  /**
   * True for any path that a setter has stored, whether it is loading, ready or reloading.
   */
  public static synchronized boolean isTracked(String contextPath) {
    Long status = contexts.get(contextPath);
    return (status != null) && (!STATUS_UNKNOWN.equals(status));
  }

  public static synchronized boolean isReady(String contextPath) {
    Long status = contexts.get(contextPath);
    return STATUS_READY.equals(status);
  }

  public static synchronized void setReloading(String contextPath) {
    log.infoEcho(contextPath + " is reloading");
    contexts.put(contextPath, STATUS_RELOADING);
  }

  /**
   * Only request URIs starting with "/pkg-" or "/exp-" wait; all other requests return at once.
   */
  private static void blockIfReloading(Object request) throws InterruptedException {
    String url = invokeQuietly(request, "getRequestURI").toString();

    if ((url == null) || (
      (!url.startsWith("/pkg-")) && (!url.startsWith("/exp-"))))
    {
      return;
    }

    long time = System.currentTimeMillis();

    // The counter caps both loops together at 300 one-second sleeps; for example, 10 waits in the
    // first loop leave 290 for the second.
    int counter = 300;
    List<String> blockingContexts = loadingContexts();
    // Also waits while no context has registered at all, not only while some are loading.
    while ((((contexts.isEmpty()) || (!blockingContexts.isEmpty())) && (counter > 0))) {
      counter--;
      log.infoEcho("Waiting for loads/reloads to finish... in {}, Blocking contexts are {}", new Object[] { url, blockingContexts.toArray() });
      Thread.sleep(1000L);
      blockingContexts = loadingContexts();
    }

    // Entered only when the first loop waited at least once without using up the cap, so a request
    // that never waited skips the extra 5 second pause.
    if ((counter > 0) && (counter < 300))
    {
    	// This case is realized when we made changes and already redeployed the changes locally, 
    	// but the app server in debug is not ready yet.
    	
    	//TODO Here we should better unregister the request Listener, but let's not be over engineered
    	Thread.sleep(5000); // Wait 5 seconds
    	blockingContexts = loadingContexts();
        while ((!blockingContexts.isEmpty()) && (counter > 0)) {
          counter--;
          log.infoEcho("Waiting for loads/reloads to finish... in {}, Blocking contexts are {}", new Object[] { url, blockingContexts.toArray() });
          Thread.sleep(1000L);
          blockingContexts = loadingContexts();
        }
    	
    }
    
    // Logs at echo level only when some waiting actually happened.
    if (counter != 300)
      log.infoEcho("Waited " + (System.currentTimeMillis() - time) + "ms");
    else
      log.info("Waited " + (System.currentTimeMillis() - time) + "ms");
  }

  /**
   * Wraps any reflection failure, such as a missing method, in a RuntimeException.
   */
  private static Object invokeQuietly(Object obj, String method) {
    try {
      Method m = obj.getClass().getMethod(method, new Class[0]);
      return m.invoke(obj, new Object[0]);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a new list of paths in LOADING or RELOADING under the lock, so callers can iterate it
   * while setters keep changing the map.
   */
  private static synchronized List<String> loadingContexts() {
    List<String> list = new ArrayList();
    for (Map.Entry<String, Long> e : contexts.entrySet()) {
      if ((!STATUS_LOADING.equals(e.getValue())) && (!STATUS_RELOADING.equals(e.getValue()))) {
        continue;
      }
      list.add(e.getKey());
    }
    return list;
  }

  static
  {
    RequestIntegrationFactory.getInstance().addRequestListener(new RequestListener()
    {
      public void beforeRequest() {
      }

      public boolean rawRequest(Object context, Object request, Object response) {
        try {
          // An interrupt ends the wait early; the flag is set again so later code on this thread
          // still sees it.
          LiferayDeployStatus.blockIfReloading(request);
        } catch (InterruptedException e) {
          LiferayDeployStatus.log.error(e);
          Thread.currentThread().interrupt();
        }

        return false;
      }

      public void requestFinally() {
      }

      public int priority()
      {
        return 0;
      }
    });
  }
}
