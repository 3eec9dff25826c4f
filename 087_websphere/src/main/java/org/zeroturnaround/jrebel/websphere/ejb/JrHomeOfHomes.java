package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrHomeOfHomes {
  void replaceHome(Object o);
}
