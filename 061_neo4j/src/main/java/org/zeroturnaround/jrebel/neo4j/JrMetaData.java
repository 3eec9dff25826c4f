/*
 * Callback letting a patched metadata object rebuild itself from a type system and packages.
 */
package org.zeroturnaround.jrebel.neo4j;

public interface JrMetaData {

  void jrRefresh(Object typeSystem, String[] packages);

}
