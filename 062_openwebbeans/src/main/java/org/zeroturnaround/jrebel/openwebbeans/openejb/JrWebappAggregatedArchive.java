package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.net.URL;

/**
 * Added to WebappAggregatedArchive by WebappAggregatedArchiveCBP: maps a rebel.xml directory URL
 * back to the archive URL it stands for.
 */
public interface JrWebappAggregatedArchive {

  URL jrGetSourceURL(URL u);
}
