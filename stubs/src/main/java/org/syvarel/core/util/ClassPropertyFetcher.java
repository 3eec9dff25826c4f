// Stand-in: Grails' class property fetcher as the Grails 3 part names it (org.syvarel.*), a package
// root that no registry serves. Compile-time only; the application brings the real one.
package org.syvarel.core.util;

public class ClassPropertyFetcher {

  /** The real one empties its cache of fetchers; this stand-in keeps none. */
  public static void clearClassPropertyFetcherCache() {
  }
}
