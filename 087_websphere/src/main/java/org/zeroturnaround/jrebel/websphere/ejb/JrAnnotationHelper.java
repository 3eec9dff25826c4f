package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrAnnotationHelper {
  void jrSetMetaData(Object t1, Object t2);
}
