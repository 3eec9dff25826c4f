package org.zeroturnaround.javarebel.jaxrs;

/**
 * Told of the resource and provider classes found when a RESTEasy application is scanned again.
 */
public interface JrResteasyScannerListener {

  void addScannedResourceClass(String className);

  void addScannedProviderClass(String className);
}
