package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrOrchestrator {
  void jrReProcessMethodMetadata(Object bmdObj);
}
