/*
 * Instruments WebSphere's automatic timer bean class so that automatic EJB timers can be cancelled
 * and recreated when the bean's classes reload. jrAddTaskInfo records scheduled tasks,
 * jrCancelTimers cancels and drops them, and jrCreateTimers reloads the timer methods from bean
 * metadata and asks the EJB runtime to create timers again. Both reload methods act only when the
 * bean's classes overlap the reloaded set.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AutomaticTimerBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.ibm.ws.ejbcontainer.runtime");
    cp.importPackage("com.ibm.ws.metadata");
    cp.importPackage("com.ibm.ws.metadata.ejb");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.ws.runtime.component");

    ctClass.addInterface(cp.get(WasReloadListener.class.getName()));
    ctClass.addInterface(cp.get(JrAutomaticTimerBean.class.getName()));

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // Holds the task infos passed to jrAddTaskInfo until jrCancelTimers removes them.
    ctClass.addField(CtField.make("private final List jrTaskInfos = Collections.synchronizedList(new ArrayList());", ctClass));

    CtClass bmdClass = cp.get("com.ibm.ejs.container.BeanMetaData");
    // Timer methods are read from the component data object when BeanMetaData has ivCDO, and from
    // the init data otherwise.
    if (JavassistUtil.hasDeclaredField(bmdClass, "ivCDO")) {
      ctClass.addMethod(CtMethod
          .make("private List jrGetTimerMethodsFromBMD() { "
              + " return (List) ivBMD.ivCDO.getEntry(ComponentDataObjectFields.TIMER_METHODS);"
              + "}", ctClass));

    }
    else {
      ctClass.addMethod(CtMethod
          .make("private List jrGetTimerMethodsFromBMD() { "
              + " return ivBMD.ivInitData.ivTimerMethods;"
              + "}", ctClass));
    }

    // Example: if the bean's classes are {Bean, Base} and the reloaded set is {Base}, timers are
    // created; a reloaded set of {Other} returns at once. ivMethods is refreshed first so the new
    // timers use the reloaded timer methods, and only this bean is passed to the runtime.
    ctClass.addMethod(CtMethod
        .make("public void jrCreateTimers(Set reloadedClasses) throws Exception { "
            + "  jrLogger.info(\"AutomaticTimerBean jrCreateTimers event: {}\", $0);"
            + "  Set relevantClasses = new HashSet(((JrBeanMetaData) ivBMD).jrGetAllClasses());"
            + "  relevantClasses.retainAll(reloadedClasses);"
            + "  if (relevantClasses.isEmpty())"
            + "    return;"
            + "  ivMethods = jrGetTimerMethodsFromBMD();"
            + "  " + JrEjbRuntime.class.getName() + " ejbRuntime = (" + JrEjbRuntime.class.getName() + ") ivBMD.container.getEJBRuntime();"
            + "  ejbRuntime.jrCreateTimer(ivBMD.getJ2EEName().getApplication(), ivBMD.getJ2EEName().getModule(), "
            + "Collections.singletonList(this));"
            + "}", ctClass));

    // Each task is removed from the list before it is cancelled, so a failed cancel is not
    // attempted again on a later reload. Up to four attempts are made, with retries only on
    // TaskPending; any other exception logs a warning and stops. Example: three TaskPending
    // failures then a success make four calls.
    ctClass.addMethod(CtMethod
        .make(
            "public void jrCancelTimers(Set reloadedClasses) throws Exception { "
                + "  jrLogger.info(\"AutomaticTimerBean jrCancelTimers event:  {}\", $0);"
                + "  Set relevantClasses = new HashSet(((JrBeanMetaData) ivBMD).jrGetAllClasses());"
                + "  relevantClasses.retainAll(reloadedClasses);"
                + "  if (relevantClasses.isEmpty())"
                + "    return;"
                + "  " + JrEjbRuntime.class.getName() + " ejbRuntime = (" + JrEjbRuntime.class.getName() + ") ivBMD.container.getEJBRuntime();"
                + "  for (Iterator it = jrTaskInfos.iterator(); it.hasNext(); ) {"
                + "    Object taskInfo = it.next();"
                + "    it.remove();"
                + "    for (int i = 0; i < 4; i++) {"
                + "      try {" +
                "        ejbRuntime.jrCancelTimer(taskInfo);" + "        break;" + "      } catch (Exception e){"
                + "        if (\"com.ibm.websphere.scheduler.TaskPending\".equals(e.getClass().getName())) {"
                + "          jrLogger.info(\"Timer cancel failed, will retry : \" + e.getMessage(), e);"
                + "        } else {"
                + "          jrLogger.warn(\"Timer cancel failed : \" + e.getMessage(), e);"
                + "          break;" + "        }" + "      }" + "    }" + "  }" + "}", ctClass));

    // $1 and $0 in the trace are the task info and this bean.
    ctClass.addMethod(CtMethod
        .make("public void jrAddTaskInfo(Object taskInfo) { "
            + "  jrLogger.trace(\"Adding non-persistent task info {} to {}\", $1, $0);"
            + "  jrTaskInfos.add(taskInfo);" + "}", ctClass));
  }
}
