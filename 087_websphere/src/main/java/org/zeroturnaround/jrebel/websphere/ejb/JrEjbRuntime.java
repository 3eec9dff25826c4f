package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.List;
import java.util.Set;

/**
 * Added to the EJB runtime (WAS and Liberty) so new beans, timers and cached metadata can be
 * handled on reload.
 */
public interface JrEjbRuntime {
  boolean jrAddEJBs(Object o, Set changedClasses, Object mdObj, Object ejsContainerObj);

  void jrAddTaskInfo(JrAutomaticTimerBean timerBean, Object taskInfo);

  void jrClearEjbClassCache(Object mdoObj);

  void jrCreateTimer(String appName, String moduleName, List timerBeans);

  void jrCancelTimer(Object task);

  void jrRefreshtWsMetadata(Object j2EENameObj) throws Exception;

  void jrUpdateHome(Object o);
}
