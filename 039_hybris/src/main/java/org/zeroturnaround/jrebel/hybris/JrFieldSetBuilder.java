/*
 * Declares one no-argument hook, jrClearCache, for clearing a cache.
 */
package org.zeroturnaround.jrebel.hybris;

public interface JrFieldSetBuilder {
	void jrClearCache();
}
