/*
 * Holder for one captured graph: the data cache, its total size and diff figures, and a single
 * BrowseDataNode built over the cache at construction and returned by every getBrowser call.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.BrowseDataNode;
import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.ObjectBrowser;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataCacheReader;

public final class ObjectGraphSnapshot implements ObjectGraphInfo {

	private final DataCacheReader dataCache;
	private final ObjectBrowser browsers;
	private final long totalSize;
	private final long totalDiff;

	public ObjectGraphSnapshot(DataCacheReader data, long totalSize, long totalDiff) {
		this.dataCache = data;
		this.totalSize = totalSize;
		this.totalDiff = totalDiff;
		this.browsers = new BrowseDataNode(data);
	}

	public Object getRoot() {
		// The root is read from the cache on each call, so data must not be null here.
		return dataCache.getRoot();
	}

	public DataCacheReader getData() {
		return dataCache;
	}

	public ObjectBrowser getBrowser() {
		return browsers;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getTotalDiff() {
		return totalDiff;
	}
}
