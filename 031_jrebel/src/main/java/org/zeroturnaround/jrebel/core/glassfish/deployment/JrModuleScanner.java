package org.zeroturnaround.jrebel.core.glassfish.deployment;

import java.io.File;
import java.io.IOException;

/**
 * An annotation module scanner; jrAddScanDirectory is its original addScanDirectory.
 */
public interface JrModuleScanner {
  void jrAddScanDirectory(File directory) throws IOException;
}
