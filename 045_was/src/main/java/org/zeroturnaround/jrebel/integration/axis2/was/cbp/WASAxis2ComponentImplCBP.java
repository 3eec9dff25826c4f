/*
 * Hooks the component that handles module metadata events so that a reload can rebuild Axis2
 * metadata. After each moduleMetaDataCreated call inside metaDataCreated, the component and its
 * event are registered with Axis2WasReloader. storeModuleMetaData likewise registers the server
 * module metadata it stores. The added jrReInit replays moduleMetaDataCreated with a saved event
 * and restarts the module's endpoints through its MBean.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.axis2.was.Axis2WasReloader;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrMetaDataEvent;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWASAxis2ComponentImpl;

public class WASAxis2ComponentImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This holds Java source text, not a logger. It is spliced into the injected code, so each use
   * there calls LoggerFactory.getLogger("WebSphere-Axis2") at run time.
   */
  private static final String log =
    LoggerFactory.class.getName() + ".getLogger(\"" + "WebSphere-Axis2" + "\")";

  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    ctClass.addInterface(cp.getCtClass(JrWASAxis2ComponentImpl.class.getName()));
    ignoreExistingConfigContext(ctClass);

    CtMethod metaDataCreated = ctClass.getDeclaredMethod("metaDataCreated");

    metaDataCreated.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("moduleMetaDataCreated".equals(m.getMethodName())) {
          // $_ keeps the original call's result. Registration only happens when the app name
          // resolves, the first argument implements JrMetaDataEvent, its metadata is a
          // ModuleMetaData, and that metadata has non-null application metadata; otherwise the
          // method behaves as before.
          m.replace("$_ = $proceed($$);" +
            "  String jrAppName = getApplicationName(moduleFile);"
            + "if (jrAppName != null && $1 instanceof " + JrMetaDataEvent.class.getName()
            + " && $1.getMetaData() instanceof com.ibm.ws.runtime.metadata.ModuleMetaData "
            + "   && ((com.ibm.ws.runtime.metadata.ModuleMetaData)$1.getMetaData()).getApplicationMetaData() != null) {"
            + Axis2WasReloader.class.getName() + "#registerAxisComponent(jrAppName, (" + JrWASAxis2ComponentImpl.class.getName()
            + ") $0, (" + JrMetaDataEvent.class.getName() + ")$1);}");
        }
      }
    });

    // The thread context class loader is switched to the deployed object's loader. The finally
    // block restores the old loader and stops the stopwatch, and it runs even for the early return
    // on missing metadata. Exceptions are logged, not rethrown. The module is replayed through
    // moduleMetaDataCreated before its endpoints are started by appName and moduleName.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReInit(Object mdeObj) { " +
      " com.ibm.ws.runtime.metadata.MetaDataEvent mde = (com.ibm.ws.runtime.metadata.MetaDataEvent) mdeObj; " +
      " ClassLoader oldCl = MiscUtil.getContextClassLoader(); " +
      " ClassLoader cl = mde.getDeployedObject().getClassLoader(); " +
      " MiscUtil.setContextClassLoader(cl); " +
      " StopWatch sw = " + log + ".createStopWatch(\"WASAxis2ComponentImpl#jrReInit\"); " +
      " try {" +
      "   if (mde.getDeployedObject().getMetaData() == null) {" +
      "      " + log + ".error(\"can't recreate metadata for object \" + MiscUtil.identityToString(mde.getDeployedObject()));" +
      "     return;" +
      "   }" +
      "   moduleMetaDataCreated(mde);" +
      "   String moduleName = mde.getDeployedObject().getName();" +
      "   String appName = getAppName(mde);" +
      "   com.ibm.ws.webservices.management.EndpointManagerMBeanFactory#locateOrGenerateMBean(appName, moduleName).startAll();" +
      " } catch(java.lang.Exception e){" +
      "  " + log + ".error(\"can't recreate metadata for object \" + mdeObj, e);" +
      " } finally {" +
      "   sw.stop();" +
      "   MiscUtil.setContextClassLoader(oldCl);" +
      " }" +
      "}", ctClass));

    CtMethod storeModuleMetaData = ctClass.getDeclaredMethod("storeModuleMetaData");
    storeModuleMetaData.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // After the original setServerModuleMetaData call, appName, modName and smmd from
        // storeModuleMetaData's scope are recorded. The extension processor's and the servlet's
        // jrReInit later look the metadata up by app and module name.
        if ("setServerModuleMetaData".equals(m.getMethodName())) {
          m.replace(
            "$_ = $proceed($$);" +
            Axis2WasReloader.class.getName() + "#registerModuleMetaData(appName, modName, smmd);");
        }
      }
    });

    // The descriptor selects only the (String, ApplicationMetaData, boolean) variant. When the
    // metadata argument is null, the method calls getApplicationMetaDataSlot and returns null
    // without running its original body.
    CtMethod getEJBJarModuleName = JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "getEJBJarModuleName", "(Ljava/lang/String;Lcom/ibm/ws/runtime/metadata/ApplicationMetaData;Z)");
    getEJBJarModuleName.insertBefore("if($2 == null){" +
      "  getApplicationMetaDataSlot();" +
      "  return null;" +
      "}");
  }

  /**
   * Only the second getModuleConfigContext call in moduleMetaDataCreated, in bytecode order, is
   * wrapped. While Axis2WasReloader.isReloading() is true it yields null instead of running. For
   * example, with three such calls, only the middle one is affected, and only during a reload.
   */
  public void ignoreExistingConfigContext(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("moduleMetaDataCreated").instrument(new ExprEditor() {
      // One editor instance walks the whole method, so count keeps its value across edit calls.
      int count = 0;
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getModuleConfigContext".equals(m.getMethodName())) {
          if (count == 1) {
            m.replace("if (" + Axis2WasReloader.class.getName() + ".isReloading()) {"
            + "  $_ = null;"
            + "} else {"
            + "  $_ = $proceed($$);"
            + "}");
          }
          count++;
        }
      }
    });
  }
}
