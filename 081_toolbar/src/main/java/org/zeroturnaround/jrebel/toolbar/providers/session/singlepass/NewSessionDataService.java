/*
 * Handles session-inspection requests. It snapshots a session's attributes as an object graph,
 * then renders branches, navigation paths or search results from the latest snapshot into a
 * DiagnosticsInfo tree. Each session gets its own SessionPreference and NewSnapshotManager, held
 * in weak maps so that they can go away with the session. The other request methods read the
 * manager's last snapshot, so until takeSnapshot succeeds they return an empty result.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.singlepass;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.servlet.http.HttpSession;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.jrebel.toolbar.og.flat.traversal.Search;
import org.zeroturnaround.jrebel.toolbar.og.flat.traversal.TEdge;
import org.zeroturnaround.jrebel.toolbar.og.flat.traversal.TNode;
import org.zeroturnaround.jrebel.toolbar.providers.session.ISessionDataService;
import org.zeroturnaround.jrebel.toolbar.providers.session.SessionPreference;
import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.NewBrowsing;
import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.TreeElement;

public class NewSessionDataService implements ISessionDataService {

  private final Map<HttpSession, SessionPreference> cache = new WeakHashMap<HttpSession, SessionPreference>();
  private final Map<HttpSession, NewSnapshotManager> manCache = new WeakHashMap<HttpSession, NewSnapshotManager>();
    
  public static final String ID = "sessionData";
  
  /**
   * Snapshots the session's attribute map, renders the top branch (node 0, page -1), and adds the
   * total size and diff. If the snapshot fails, it prints the stack trace and returns null.
   */
  public DiagnosticsInfo takeSnapshot(HttpSession session) {
    NewSnapshotManager man = getMan(session);
    SessionPreference pref = getPref(session);
    try {
      NewOG snapshot = man.takeSnapshot(new NewSessionBoundary(), getSessionRoot(session));
      NewBrowsing browsing = new NewBrowsing(snapshot);
      List<TreeElement> treeElems = browsing.getBranch(0, -1);
      
      DiagnosticsInfo data = new DiagnosticsInfo(ID);
      TreeElement.addListOfToDiagnosticsInfo(data, treeElems);      
      
      pref.addConfiguration(data);
      data.addChild(new DiagnosticsInfo("sum", snapshot.getTotalSize()));
      data.addChild(new DiagnosticsInfo("totalDiff", snapshot.getTotalDiff()));
      data.addChild(new DiagnosticsInfo("singlepass", 1));
      return data;

    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  
  /**
   * The id has the form node or node/pPage. For example, "12/p3" opens node 12 at page 3, while
   * "12" uses page -1.
   */
  public DiagnosticsInfo expandNode(HttpSession session, String id) {
    SessionPreference pref = getPref(session);
    NewOG snapshot = getSnapshot(session);
    DiagnosticsInfo data = new DiagnosticsInfo(ID);

    if (snapshot == null) {
      return data;
    }
    
    NewBrowsing browsing = new NewBrowsing(snapshot);

    String[] idParts = id.split("/p");
    int nodeId = Integer.parseInt(idParts[0]);
    int pageNr = -1;
    if(idParts.length > 1){ //Page number parameter exists
      pageNr = Integer.parseInt(idParts[1]);
    }
    List<TreeElement> treeElems = browsing.getBranch(nodeId, pageNr);
    TreeElement.addListOfToDiagnosticsInfo(data, treeElems);
    
    pref.addConfiguration(data);
    data.addChild(new DiagnosticsInfo("singlepass", 1));
    return data;
  }

  /**
   * Any /p page suffix in the id is ignored; only the node number is used to build the path.
   */
  public DiagnosticsInfo navigateToNode(HttpSession session, String id) {
    SessionPreference pref = getPref(session);
    NewOG snapshot = getSnapshot(session);
    DiagnosticsInfo data = new DiagnosticsInfo(ID);
    
    if (snapshot == null) {
      return data;
    }
    
    NewBrowsing browsing = new NewBrowsing(snapshot);
    
    String[] idParts = id.split("/p");
    int nodeId = Integer.parseInt(idParts[0]);
    
    List<TreeElement> treeElems = browsing.navigateTo(nodeId);
    TreeElement.addListOfToDiagnosticsInfo(data, treeElems);

    
    pref.addConfiguration(data);
    data.addChild(new DiagnosticsInfo("singlepass", 1));
    return data;
  }

  /**
   * Matching is done on the lower-cased filter, and the results are shown as the subtree that
   * holds every match. A blank or null filter returns only the configuration; no matches returns
   * an empty result with no configuration.
   */
  public DiagnosticsInfo search(HttpSession session, String filter) {
    SessionPreference pref = getPref(session);
    NewOG snapshot = getSnapshot(session);
    DiagnosticsInfo data = new DiagnosticsInfo(ID);

    if (snapshot == null) {
      return data;
    }
    
    NewBrowsing browsing = new NewBrowsing(snapshot);
    
    if (filter != null && filter.trim().length() > 0) {
      List<TEdge> matchingEdges = new Search(snapshot.newStack).searchTreeForm(filter.toLowerCase());
      if (matchingEdges.isEmpty()) {
        //No results
        return data;
      } 
      TreeMap<Integer, TNode> subTree = browsing.getSubTreeContainingAllStartingPointsOf(matchingEdges);
      List<TreeElement> results = browsing.buildSubTreeForTreeTable(subTree, matchingEdges, Collections.<TEdge> emptyList());
      TreeElement.addListOfToDiagnosticsInfo(data, results);
    }
    
    pref.addConfiguration(data);
    data.addChild(new DiagnosticsInfo("singlepass", 1));
    return data;
  }
  
  /**
   * Copies every attribute name and value into a new map, which then serves as the root of the
   * snapshot.
   */
  public Map<String, Object> getSessionRoot(HttpSession session) {
    Map<String, Object> result = new HashMap<String, Object>();
    Enumeration<String> e = session.getAttributeNames();
    while (e.hasMoreElements()) {
      String name = e.nextElement();
      Object value = session.getAttribute(name);
      result.put(name, value);
    }
    return result;
  }  

  /**
   * Creates the per-session preference on first use. The method is synchronized because
   * WeakHashMap is not thread-safe and several requests may share a session.
   */
  private synchronized SessionPreference getPref(HttpSession session) {
    SessionPreference pref = cache.get(session);
    if (pref == null) {
      pref = new SessionPreference();
      cache.put(session, pref);
    }
    return pref;
  }
  
  private synchronized NewSnapshotManager getMan(HttpSession session) {
    NewSnapshotManager man = manCache.get(session);
    if (man == null) {
      man = new NewSnapshotManager();
      manCache.put(session, man);
    }
    return man;    
  }
  
  /**
   * Returns null until a snapshot has been taken for this session.
   */
  private NewOG getSnapshot(HttpSession session) {
    return getMan(session).getSnapshot();
  }
}
