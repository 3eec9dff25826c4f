/*
 * Serves the session-data view: takeSnapshot captures the session attributes through a per-session
 * SnapshotManager, and the other requests read that latest snapshot back. Each request walks key
 * paths of "//"-joined segments from the root, collects TreeElement rows for every level passed,
 * and pages nodes with more than 10 children. The rows are then packed into a DiagnosticsInfo
 * tagged with ID.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.servlet.http.HttpSession;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.BrowseDataNode;
import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.ObjectBrowser;
import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.Paginator;
import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.TreeElement;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataCacheReader;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataNode;

public class OldSnapshotService implements ISessionDataService {

	private final static Logger logger = LoggerFactory.getLogger("XRebel");

	/**
	 * Weak keys let per-session state disappear once the session object is no longer referenced
	 * elsewhere. These maps are not synchronized themselves; access goes through synchronized methods.
	 */
	private final Map<HttpSession, SessionPreference> cache = new WeakHashMap<HttpSession, SessionPreference>();
	private final Map<HttpSession, SnapshotManager> manCache = new WeakHashMap<HttpSession, SnapshotManager>();

	public static final String ID = "sessionData";

	/**
	 * The walk is bounded by a SessionBoundary for this session; on IllegalAccessException or
	 * IOException the stack trace is printed and null is returned instead of a result.
	 */
	public DiagnosticsInfo takeSnapshot(HttpSession session) {
		SnapshotManager man = getMan(session);
		SessionPreference pref = getPref(session);

		try {
			ObjectGraphInfo snapshot = man.takeSnapshot(new SessionBoundary(session), getSessionRoot(session));

			return doSendSessionTableRoots(pref, snapshot);

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Expands one path given as a "//"-joined id; with no snapshot the NoSession root is null, the
	 * walk finds nothing, and the reply carries an error child instead of rows.
	 */
	public DiagnosticsInfo expandNode(HttpSession session, String id) {
		ObjectGraphInfo snapshot = getSnapshot(session);
		List<String[]> expand = Collections.singletonList(DataUtil.split(id));
		List<TreeElement> result = explodePaths(snapshot.getBrowser(), snapshot.getRoot(), expand, false);
		DiagnosticsInfo data = new DiagnosticsInfo(ID);
		if (result.size() == 0) {
			data.addChild(new DiagnosticsInfo("error", "Element not found"));
		} else {
			TreeElement.addListOfToDiagnosticsInfo(data, result);
		}
		return data;
	}

	/**
	 * Unlike expandNode, this walks DataNodes with page steps and highlights the target, and it
	 * adds no rows, rather than an error, when nothing matches.
	 */
	public DiagnosticsInfo navigateToNode(HttpSession session, String id) {
		ObjectGraphInfo snapshot = getSnapshot(session);
		ObjectBrowser browser = snapshot.getBrowser();
		List<String[]> expand = Collections.singletonList(DataUtil.split(id));
		List<TreeElement> result = explodePathsDataNodes(browser, (DataNode) snapshot.getRoot(), expand, true);
		DiagnosticsInfo data = new DiagnosticsInfo(ID);
		TreeElement.addListOfToDiagnosticsInfo(data, result);
		return data;
	}

	public DiagnosticsInfo search(HttpSession session, String filter) {
		ObjectGraphInfo snapshot = getSnapshot(session);
		DataNode root = (DataNode) snapshot.getRoot();
		// SessionFilter receives the lower-cased filter and returns key paths, which are all
		// expanded together; rows are highlighted only for a non-empty filter.
		List<String[]> f = new SessionFilter(snapshot.getBrowser(), root, filter.toLowerCase()).getResults();
		List<TreeElement> result = explodePathsDataNodes(snapshot.getBrowser(), root, f, filter != null && filter.length() > 0);
		DiagnosticsInfo data = new DiagnosticsInfo(ID);
		TreeElement.addListOfToDiagnosticsInfo(data, result);
		return data;
	}

	private ObjectGraphInfo getSnapshot(HttpSession session) {
		SnapshotManager man = getMan(session);
		ObjectGraphInfo snapshot = man.getSnapshot();
		return snapshot != null ? snapshot : NoSession.INSTANCE;
	}

	/**
	 * Synchronized because the WeakHashMap is not thread-safe and the get-then-put must not create
	 * two entries for one session; getMan follows the same pattern.
	 */
	private synchronized SessionPreference getPref(HttpSession session) {
		SessionPreference pref = cache.get(session);
		if (pref == null) {
			pref = new SessionPreference();
			cache.put(session, pref);
		}
		return pref;
	}

	private synchronized SnapshotManager getMan(HttpSession session) {
		SnapshotManager man = manCache.get(session);
		if (man == null) {
			man = new SnapshotManager();
			manCache.put(session, man);
		}
		return man;
	}

	private Map<String, Object> getSessionRoot(HttpSession session) {
		Map<String, Object> result = new TreeMap<String, Object>();
		for (Enumeration<String> e = session.getAttributeNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			Object value = session.getAttribute(name);
			result.put(name, value);
		}
		return result;
	}

	private DiagnosticsInfo doSendSessionTableRoots(SessionPreference pref, ObjectGraphInfo snapshot) {
		DiagnosticsInfo data = new DiagnosticsInfo(ID);

		// Top-level rows are built with no parent and no key, so the root itself is never split
		// into pages.
		if (snapshot.getRoot() != null) {
			List<TreeElement> result = getDiagnosticsObjectTrace(snapshot.getBrowser(), snapshot.getRoot(), null, null);
			TreeElement.addListOfToDiagnosticsInfo(data, result);
		}

		pref.addConfiguration(data);
		data.addChild(new DiagnosticsInfo("sum", snapshot.getTotalSize()));
		data.addChild(new DiagnosticsInfo("totalDiff", snapshot.getTotalDiff()));
		return data;
	}

	/**
	 * Returns the rows for one node's children. A Paginator input selects one page of its original
	 * node, large nodes reached through a parent become page rows, and a "p/" key picks one page.
	 * Anything else asks the browser for up to 10 children with the given page and key.
	 */
	private List<TreeElement> getDiagnosticsObjectTrace(ObjectBrowser browser, 
																																																																																			Object o, String[] parent, String key) {
		logger.debug("getDiagnosticsObjectTrace");
		int page = -1;
		if (o instanceof Paginator) {
			page = ((Paginator) o).getPage();
			o = ((Paginator) o).getOriginal();
		}
		DataNode node = (DataNode) o;

		List<TreeElement> result = new ArrayList<TreeElement>();

		// Links are followed first; if resolveLink gives null, result stays empty.
		node = node.resolveLink();
		if (node != null) {
			int size = browser.getCountableElementCount(node);
			// Pages are used only for more than 10 countable elements with no page chosen, a
			// parent given and no target key; 25 children under a parent, for example, give page
			// rows instead.
			if (size > 10 && page < 0 && parent != null && key == null) {
			result = Paginator.handlePagination(size, browser, node);
			} else if (key != null && key.startsWith("p/")) {
			result = Paginator.handlePaginationElement(key, size, browser, node);
			} else {
			result = browser.getChildren(node, page, 10, key);
			}
			}
		// parentId is the parent path joined by "//" and depth is its length, so parent [a, b]
		// gives "a//b" and depth 2; top-level rows are left untouched.
		if (parent != null) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (String s : parent) {
				if (!first) {
					sb.append("//");
				}
				first = false;
				sb.append(s);
			}
			String parentKey = sb.toString();
			for (TreeElement t : result) {
				t.parentId = parentKey;
				t.depth = parent.length;
			}
		}

		return result;
	}

	/**
	 * Walks each path from roots, collecting the children of every node reached plus, at the first
	 * level, the root row leading into the path; a path that dead-ends contributes nothing.
	 */
	private List<TreeElement> explodePaths(ObjectBrowser browser, Object roots, final List<String[]> paths, boolean highlight) {
		List<TreeElement> result = new ArrayList<TreeElement>();
		if (paths.size() == 0)
			return result;

		// Keyed by a rolling hash of the path prefix; each list holds the object reached, then
		// every next key already expanded under it, so shared prefixes resolve once.
		Map<Integer, List<Object>> shortcuts = new HashMap<Integer, List<Object>>();
		for (String[] path : paths) {
			Object o = roots;
			List<TreeElement> subResults = new ArrayList<TreeElement>();
			int hash = 1;
			for (int i = 0; i < path.length; i++) {
				if (o == null) {
					logger.debug("Object with key '{}' not found", path[i]);
					break;
				}
				String nextChild = i + 1 < path.length ? path[i + 1] : null;
				hash = 37 * hash + path[i].hashCode();
				// A prefix seen before reuses its object, and if this next key was already
				// expanded the step is skipped because its rows are already collected.
				if (shortcuts.containsKey(hash)) {
					List<Object> l = shortcuts.get(hash);
					o = l.get(0);
					if (l.contains(nextChild)) {
						continue;
					} else {
						l.add(nextChild);
					}
				} else {
					o = getFieldValue(browser, o, path[i]);
					List<Object> l = new ArrayList<Object>();
					l.add(o);
					l.add(nextChild);
					shortcuts.put(hash, l);
				}

				// A failed step discards everything this path gathered, so a partly valid path
				// produces no rows.
				if (o == null) {
					subResults.clear();
					logger.debug("Nothing found with '{}' and {} element removed?", path[i], nextChild);
					break;
				}
				String[] parent = new String[i + 1];
				System.arraycopy(path, 0, parent, 0, i + 1);
				List<TreeElement> newResults = getDiagnosticsObjectTrace(browser, o, parent, nextChild);
				// At the first level, the root list is also traced with a key made of the child's
				// first index in the root, "//" and its key, so the root row is included; it is
				// highlighted for a one-element path.
				if (o != null && i == 0) {
					DataNode child = (DataNode) o;
					List<TreeElement> new2 = getDiagnosticsObjectTrace(browser, roots, null,
																																						child.firstIndexInParent((DataNode) roots, ((BrowseDataNode) browser).getCache()) +
																																									"//" +
																																									child.key);
					subResults.addAll(new2);
					if (highlight && nextChild == null) {
						for (TreeElement t : new2) {
							t.highlight = true;
						}
					}
				} else if (newResults.size() == 0) {
					subResults.clear();
					logger.debug("Nothing found with '{}' and {}", path[i], nextChild);
					break;
				}
				// The children listed at the second-to-last level contain the path's target, so
				// those rows are highlighted.
				if (highlight && i == path.length - 2) {
					for (TreeElement t : newResults) {
						t.highlight = true;
					}
				}
				subResults.addAll(newResults);
				if (newResults.size() == 1 && newResults.get(0).isDirect()) {
					break;
				}
			}
			result.addAll(subResults);

		}
		return result;
	}

	/**
	 * Page-aware walk used by navigation and search. For each path it adds the root's children,
	 * then each node's children down the path, and inserts a "p/" page step wherever a node is
	 * paginated. Rows whose ref equals the path's last key are highlighted.
	 */
	public List<TreeElement> explodePathsDataNodes(ObjectBrowser browser,
																																															DataNode root,
																																															List<String[]> paths,
																																															boolean highlight) {
		DataCacheReader dataCache = ((BrowseDataNode) browser).getCache();

		List<TreeElement> result = new ArrayList<TreeElement>();
		if (paths.size() == 0 || root == null)
			return result;
		boolean firstExpanded = false;
		Map<Integer, List<TreeElement>> shortcuts = new HashMap<Integer, List<TreeElement>>();
		for (String[] path : paths) {
			DataNode node = root;
			int hash = 1;
			int pathLen = path.length;
			String toMatch = path[pathLen - 1];
			String[] subPath = new String[0];
			addChildren(browser, result, shortcuts, subPath, node, hash, pathLen, toMatch);
			for (int i = 0; i < path.length; i++) {

				// For a paginated node, the page key joins the sub-path and pathLen grows by one
				// so that the highlight depth still lines up; key "23/x", for example, gives index
				// 23 and page "p/2".
				if (Paginator.isPaginated(node, dataCache)) {
					pathLen++;
					String[] newSubPath = new String[subPath.length + 1];
					System.arraycopy(subPath, 0, newSubPath, 0, subPath.length);
					subPath = newSubPath;
					int childIdx = Integer.parseInt(path[i].split("/")[0]);
					subPath[subPath.length - 1] = "p/" + childIdx / 10;
					hash = 37 * hash + subPath[subPath.length - 1].hashCode();
					List<TreeElement> children = shortcuts.get(hash);
					if (children == null) {
						Paginator p = new Paginator(node, childIdx / 10);
						children = getDiagnosticsObjectTrace(browser, p, subPath.length > 0 ? subPath
																																																									: null, null);
						shortcuts.put(hash, children);
						result.addAll(children);
					}
				}
				Object child = getFieldValue(browser, node, path[i]);
				String[] newSubPath = new String[subPath.length + 1];
				System.arraycopy(subPath, 0, newSubPath, 0, subPath.length);
				subPath = newSubPath;
				subPath[subPath.length - 1] = path[i];
				if (!(child instanceof DataNode)) {
					break;
				}
				node = (DataNode) child;
				hash = 37 * hash + path[i].hashCode();
				if (i == path.length - 1) {
					// Only the first path's final node has its children listed, so many search
					// hits do not all expand.
					if (!firstExpanded) {
						addChildren(browser, result, shortcuts, subPath, node, hash, pathLen, toMatch);
						firstExpanded = true;
					}
				} else {
					addChildren(browser, result, shortcuts, subPath, node, hash, pathLen, toMatch);
				}
			}
		}
		return result;
	}

	/**
	 * Lists a node's children once per path hash and adds them to result only the first time; when
	 * those children sit at the target depth, any whose ref equals toMatch is highlighted.
	 */
	private List<TreeElement> addChildren(ObjectBrowser browser, List<TreeElement> result, Map<Integer, List<TreeElement>> shortcuts, String[] path, DataNode node, int hash, int pathLen,
																																																																																									String toMatch) {
		List<TreeElement> children = shortcuts.get(hash);
		if (children == null) {
			children = getDiagnosticsObjectTrace(browser, node, path.length > 0 ? path : null, null);
			shortcuts.put(hash, children);
			result.addAll(children);
		}

		if (pathLen == path.length + 1) {
			for (TreeElement child : children) {
				String cRef = child.id;
				// A bare id without '/' is joined with the row's name, so id "3" and name "user"
				// give the ref "3/user".
				if (!cRef.contains("/")) {
					cRef = child.id + "/" + child.getName();
				}

				if (cRef.equals(toMatch)) {
					child.highlight = true;
				}
			}
		}
		return children;
	}

	/**
	 * A "p/N" key becomes a Paginator for page N of o with no lookup, a Paginator is unwrapped to
	 * its node, and anything that is not a DataNode gives null, which ends the walk.
	 */
	public Object getFieldValue(ObjectBrowser browser, Object o, String name) {
		if (name.startsWith("p/")) {
			return new Paginator(o, Integer.parseInt(name.substring(2)));
		}
		if (o instanceof Paginator) {
			o = ((Paginator) o).getOriginal();
		}
		if (o instanceof DataNode) {
			return browser.getChild(o, name);
		}
		return null;
	}
}
