/*
 * Read view of one captured session object graph: its root, cached data, a browser over it, and
 * size totals.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.ObjectBrowser;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataCacheReader;

public interface ObjectGraphInfo {

	public Object getRoot();

	public DataCacheReader getData();

	public ObjectBrowser getBrowser();

	public long getTotalSize();

	public long getTotalDiff();
}
