package org.zeroturnaround.javarebel;

/**
 * Told when a class loader it was registered for is destroyed (its application undeployed).
 */
public interface ClassLoaderDestructionListener {

  void onDestroy(ClassLoader cl);
}
