package org.zeroturnaround.jrebel.websphere.servlet;

public interface RebelServletWrapper {
  void jrInvalidateCacheWrappers();
}
