package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrAnnotationHelper {
  void jrSetMetaData(Object nameSpaceCollaborator, Object collaboratorComponentMetaData);
}
