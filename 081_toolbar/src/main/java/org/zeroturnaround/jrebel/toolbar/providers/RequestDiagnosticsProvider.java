/*
 * Registers itself with the request integration when constructed and answers diagnostics queries
 * with the finished requests that share the calling request's context path. The list starts at a
 * position in the manager's request list chosen by params. setCurrentRequest must run on the same
 * thread before getDiagnosticsInfo, which reads and then clears the thread-local. requestFinally
 * wakes any thread waiting on this instance's monitor.
 */
package org.zeroturnaround.jrebel.toolbar.providers;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestData;
import org.zeroturnaround.javarebel.RequestInfoManager;
import org.zeroturnaround.javarebel.RequestInfoManagerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.jrebel.toolbar.RequestNeeded;

public class RequestDiagnosticsProvider implements RequestListener, DiagnosticsInfoProvider, RequestNeeded {
  private static final Logger logger = LoggerFactory.getLogger("XRebel");
  
  /**
   * Static, so every instance shares it, with one slot per thread.
   */
  private final static ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

  public static final String ID = "requestData";
  
  private RequestInfoManager manager = RequestInfoManagerFactory.getInstance();
  
  public RequestDiagnosticsProvider() {
    RequestIntegrationFactory.getInstance().addRequestListener(this);
  }

  @Override
  public boolean rawRequest(Object ctx, Object req, Object resp) {
    return false;
  }

  @Override
  public void beforeRequest() {
  }

  @Override
  public synchronized void requestFinally() {
    // Calling notifyAll requires holding this object's monitor, hence the synchronized method.
    this.notifyAll(); 
  }

  @Override
  public void setCurrentRequest(HttpServletRequest req) {
    currentRequest.set(req);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public DiagnosticsInfo getDiagnosticsInfo(String[] params) {
    String contextPath = currentRequest.get().getContextPath();
    // Cleared right away so a reused thread cannot carry this request into a later query.
    currentRequest.remove();
    List<RequestData> requests = manager.getAllRequests();
    logger.debug("RequestDiagnosticProvider, #requests: " + requests.size());

    logger.debug("RequestDiagnosticProvider.getDiagnosticsInfo: " + Arrays.toString(params));
    // findRequestIndex ignores params[0]; params[1] is either the word "initial" or a request id.
    int index = findRequestIndex(params, requests);
    DiagnosticsInfo result = new DiagnosticsInfo(getId());
    // When the anchor id is the last request, index equals the size and the result has no
    // children.
    if (index >= 0 && index < requests.size()) {
      for (RequestData data : requests.subList(index, requests.size())) {
        
        // only finished requests of the current context are reported
        if (data.getEnd() == 0 || !data.getContextPath().equals(contextPath))
          continue;
        
        DiagnosticsInfo request = new DiagnosticsInfo("request");
        request.addChild(new DiagnosticsInfo("ref", data.getId()));
        request.addChild(new DiagnosticsInfo("method", data.getMethod()));
        request.addChild(new DiagnosticsInfo("url", data.getUrl()));
        request.addChild(new DiagnosticsInfo("start", Long.toString(data.getStart())));
        // Elapsed time from start to end; unfinished requests, whose end is 0, were skipped above.
        request.addChild(new DiagnosticsInfo("length", Long.toString(data.getEnd() - data.getStart())));
        
        result.addChild(request);
      }
    }
    return result;
  }

  /**
   * With [x, id] this returns the position just after id, so only later requests are listed. With
   * [x, "initial", a] it returns a's position. With [x, "initial", a, b] it works from b's
   * position: with ids 5,6,7,8, a="6", b="8" gives 1 (listing from 6), while a="8", b="6" gives 2
   * (listing from 7). If b is not found, or a is not found, a's position is tried alone, and a
   * missing a throws.
   */
  private int findRequestIndex(String[] params, List<RequestData> requests) {
    int index = -1;
    if (params != null && params.length >= 2 && params.length <= 4) {
      if ("initial".equals(params[1])) {
        if (params.length == 2) {
          throw new IllegalArgumentException("Wrong number of params: initial must be followed by one or two request ids");
        }
        if (params.length == 4) {
          index = findIndex(params[3], requests);
          if (index != -1) {
            int tmpI = findIndex(params[2], requests);
            if (tmpI <= index) {
              index = tmpI;
            } else {
              index++;
            }
          }
        }
        if (index < 0) { // not found or length is 3
          index = findIndex(params[2], requests);
          if (index == -1) {
            throw new IllegalArgumentException("Requests not found");
          }
        }
      } else {
        if (params.length != 2) {
          throw new IllegalArgumentException("Wrong number of params: " + Arrays.toString(params));
        }
        index = findIndex(params[1], requests);
        if (index != -1) {
          index++;
        } else {
          throw new IllegalArgumentException("Request #" + params[1] + " not found");
        }
      }
    } else {
      // Null params, or fewer than 2 or more than 4 entries, are rejected.
      throw new IllegalArgumentException("Wrong number of params: " + Arrays.toString(params));
    }
    return index;
  }
  
  /**
   * The id must parse as an int, but matching is by string, so "07" passes the check yet never
   * equals "7". The scan runs from the end, so the latest duplicate wins; -1 means not found.
   */
  private int findIndex(String id, List<RequestData> order) {
    try {
      Integer.valueOf(id);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Request ID must be and integer, but was: '" + id + "'");
    }
    for (int i = order.size() - 1; i >= 0; i--) {
      if (order.get(i).getId().equals(id)) {
        return i;
      }
    }
    return -1;
  }

}
