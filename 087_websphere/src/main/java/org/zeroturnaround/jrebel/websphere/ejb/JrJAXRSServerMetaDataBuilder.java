package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrJAXRSServerMetaDataBuilder {
  void jrRebuild(Object module, Object metadata);
}
