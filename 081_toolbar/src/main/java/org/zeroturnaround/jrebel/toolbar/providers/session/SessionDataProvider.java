/*
 * Serves the session browser's requests to the snapshot service. A caller first hands over the
 * current HTTP request with setCurrentRequest on the same thread. getDiagnosticsInfo then reads
 * and clears that request, finds the existing session and its own SessionPreference, and applies
 * the request parameters to that preference. It then dispatches on the resulting command. The
 * service is fixed when the class loads: the system property xrebel.session.old_impl set to "true"
 * selects OldSnapshotService, and any other value selects NewSessionDataService.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.toolbar.RequestNeeded;
import org.zeroturnaround.jrebel.toolbar.providers.session.singlepass.NewSessionDataService;

public class SessionDataProvider implements DiagnosticsInfoProvider, RequestNeeded {
  protected static final Logger logger = LoggerFactory.getLogger("XRebel");
  private static final boolean useNewImpl = !"true".equals(System.getProperty("xrebel.session.old_impl")); 
  private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();
  /**
   * Weak keys let a session's preference drop out once the session itself is no longer referenced;
   * access is synchronized because WeakHashMap is not thread-safe.
   */
  private final Map<HttpSession, SessionPreference> cache = new WeakHashMap<HttpSession, SessionPreference>();

  public void setCurrentRequest(HttpServletRequest req) {
    currentRequest.set(req);
  }

  public static final String ID = "sessionData";
  private ISessionDataService service = useNewImpl ? new NewSessionDataService() : new OldSnapshotService();

  public String getId() {
    return ID;
  }
   
  public DiagnosticsInfo getDiagnosticsInfo(String[] skip) {
    HttpServletRequest req = currentRequest.get();
    // Cleared at once so a pooled thread cannot see an earlier request; a second call without
    // setCurrentRequest gets the "No session found" reply.
    currentRequest.remove();
    // getSession(false) does not create a session, so a request without one ends in the error
    // reply.
    HttpSession session = req != null ? req.getSession(false) : null;
    if (session == null) {
      return new DiagnosticsInfo("error", "No session found");
    }
    SessionPreference pref;
    synchronized (cache) {
      pref = cache.get(session);
      if (pref == null) {
        pref = new SessionPreference();
        cache.put(session, pref);
      }
    }
    pref.process(req); 
    if ("start".equals(pref.command)) {
      return service.takeSnapshot(session);
    } else if ("filter".equals(pref.command) && pref.getFilter() != null && pref.getFilter().length() > 0) {
      return service.search(session, pref.getFilter());
    } 

    if ("expand".equals(pref.command) && pref.getExpand() != null) {
      return service.expandNode(session, pref.getExpand());
    }
    if ("navigate".equals(pref.command) && pref.getExpand() != null) {
      return service.navigateToNode(session, pref.getExpand());
    }
     
    // Reached for hide and sort, for a filter command whose filter is empty, and for unknown or
    // missing commands: an empty reply tagged with ID.
    return new DiagnosticsInfo(ID); 
  }
}
