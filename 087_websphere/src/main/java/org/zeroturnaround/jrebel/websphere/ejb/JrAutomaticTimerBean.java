package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.Set;

/**
 * Added to automatic timer beans so their timers are cancelled and created again on reload.
 */
public interface JrAutomaticTimerBean {
  void jrAddTaskInfo(Object taskInfo);

  void jrCancelTimers(Set reloadedClasses) throws Exception;

  void jrCreateTimers(Set reloadedClasses) throws Exception;
}
