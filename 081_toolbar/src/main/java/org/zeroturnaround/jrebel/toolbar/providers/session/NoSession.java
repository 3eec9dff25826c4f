/*
 * Empty ObjectGraphInfo returned when a session has no snapshot yet: it has a null root and data,
 * zero totals, and a browser over a null cache.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.BrowseDataNode;
import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.ObjectBrowser;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataCacheReader;

public class NoSession implements ObjectGraphInfo {

	public static final ObjectGraphInfo INSTANCE = new NoSession();

	public Object getRoot() {
		return null;
	}

	public DataCacheReader getData() {
		return null;
	}

	/**
	 * A new browser is built on every call, whereas ObjectGraphSnapshot keeps one.
	 */
	public ObjectBrowser getBrowser() {
		return new BrowseDataNode(null);
	}

	public long getTotalSize() {
		return 0;
	}

	public long getTotalDiff() {
		return 0;
	}
}
