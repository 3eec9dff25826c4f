package org.zeroturnaround.jrebel.core.glassfish.deployment;

import java.util.Map;

/**
 * An archivist that can scan a descriptor's annotations again with the arguments it saved.
 */
public interface JrArchivist {
  void rereadAnnotations(Map archivistData);
}
