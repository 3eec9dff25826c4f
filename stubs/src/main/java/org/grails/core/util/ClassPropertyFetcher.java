// Stand-in: Grails 3's class property fetcher (grails-core 3.x), which the Grails 3 part names and
// the Grails 4 jars that the parts compile against lack. Compile-time only; the application brings
// the real one.
package org.grails.core.util;

public class ClassPropertyFetcher {

  /** The real one empties its cache of fetchers; this stand-in keeps none. */
  public static void clearClassPropertyFetcherCache() {
  }
}
