package org.zeroturnaround.jrebel.websphere.servlet;

public interface RebelFilterManager {
  void mergeFilters(Object configToMerge) throws Exception;
}
