/*
 * Rewrites the web application class at load time so that its servlet container initializers and
 * its annotation injection data can be run again after classes change. process applies two
 * patches, each of which returns early when its target method is absent. The first copies
 * initializeServletContainerInitializers into a twin whose onStartup calls become onReload calls.
 * It stores the original call's arguments in new fields and adds reloadJaxrsConfiguration, which
 * replays the twin with those arguments; it also makes the handles-types scan reuse its first
 * opened module. The second adds jrReScanAnnotations, which reruns populateJavaNameSpace on the
 * last module and merges the injection targets into the earlier map.
 */
package org.zeroturnaround.jrebel.websphere.servlet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.websphere.JrWebAppImpl;

public class WebAppImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    implementJaxrsReload(cp, ctClass);
    implemetnsWas7ReScan(cp, cl, ctClass);
  }

  private void implementJaxrsReload(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.wsspi.ecs.module");
    cp.importPackage("com.ibm.wsspi.webcontainer.util");
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    CtMethod origMethod;
    try {
      // If the method is absent, the scan-reuse patch is skipped as well, because that patch is
      // only reached after this lookup succeeds.
      origMethod = ctClass.getDeclaredMethod("initializeServletContainerInitializers");
    } catch (NotFoundException e) {
      // nothing to patch on this server version
      return;
    }

    // Runs only when the initializer method exists. scanForHandlesTypesClasses must then be
    // declared, or the NotFoundException escapes from process.
    reuseServlet3ScanResults(ctClass);

    // The copy is taken before the insertBefore further down, so the twin never overwrites the
    // saved argument fields. The onStartup rewrite applies only to the copy, so the first startup
    // runs the original calls unchanged.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__" + origMethod.getName(), ctClass, null);
    ctClass.addMethod(copyMethod);
    copyMethod.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("onStartup".equals(m.getMethodName())) {
          // On reload, initializers that are not reload-aware are skipped entirely. Reload-aware
          // ones get the same first argument, and the context argument is cast to the reloadable
          // context type.
          m.replace(
            "if ($0 instanceof " + RebelServletContainerInitializer.class.getName() + ") {" +
            "  ((" + RebelServletContainerInitializer.class.getName() + ") $0).onReload($1, (" + RebelServletContext.class.getName() + ") $2);" +
            "}"
            );
        }
      }


    });
    // These four fields hold the arguments of the latest call to the original method. Before the
    // first call they are false or null, and reloadJaxrsConfiguration passes those values to the
    // twin.
    ctClass.addField(CtField.make("private boolean __isAbsolute;", ctClass));
    ctClass.addField(CtField.make("private boolean __containsOthersElement;", ctClass));
    ctClass.addField(CtField.make("private List __includedJars;", ctClass));
    ctClass.addField(CtField.make("private WARFile __warFile;", ctClass));
    origMethod.insertBefore("__isAbsolute = $1;__containsOthersElement = $2;__includedJars = $3;__warFile = $4;");

    // Swaps in the web application's own class loader as the thread context loader only for the
    // replay. The finally block restores the previous loader even when the twin throws.
    ctClass.addMethod(CtMethod.make(
      "public void reloadJaxrsConfiguration() throws Exception {" +
      "  ClassLoader orig = ThreadContextHelper.getContextClassLoader();" +
      "  ThreadContextHelper.setClassLoader(getClassLoader());" +
      "  try {" +
      "    __initializeServletContainerInitializers(__isAbsolute, __containsOthersElement, __includedJars, __warFile);" +
      "  }" +
      "  finally {" +
      "    ThreadContextHelper.setClassLoader(orig);" +
      "  }" +
      "}", ctClass));
  }

  private void reuseServlet3ScanResults(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The first module opened by the scan is cached here. Every later scan reuses it and
    // reflectively calls scanInternal on its scanner context instead of opening a new module.
    ctClass.addField(CtField.make("private volatile WebModule handlerScanModule = null;", ctClass));
    ctClass.getDeclaredMethod("scanForHandlesTypesClasses").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("openWebModule".equals(m.getMethodName())) {
          m.replace(
            "if (handlerScanModule != null) {" +
            "  $_ = handlerScanModule;" +
            "  ReflectionUtil.invoke(handlerScanModule.getScannerContext(), \"scanInternal\");" +
            "} else {" +
            "  $_ = $proceed($$);" +
            "  handlerScanModule = $_;" +
            "}");
        }
      }
    });
  }

  public void implemetnsWas7ReScan(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The method already existing marks the class as patched, so processing it a second time adds
    // nothing twice.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "jrReScanAnnotations")) return;
    // A one-element array lets the anonymous editor record the result, since it cannot assign a
    // captured local.
    final boolean[] found = new boolean[] { false };
    // This pass only detects a nested populateJavaNameSpace call. It replaces nothing, so the
    // bytecode stays unchanged.
    ctClass.getDeclaredMethod("populateJavaNameSpace").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("populateJavaNameSpace".equals(m.getMethodName())) {
          found[0] = true;
        }
      }
    });
    // Without the nested call, a no-op jrReScanAnnotations is still added, so callers can invoke
    // it on either layout.
    if (!found[0]) {
      LoggerFactory.getLogger("WebSphere").info("skip WebAppImpl we have was 8");
      ctClass.addMethod(CtNewMethod.make("public void jrReScanAnnotations() {}", ctClass));
      return;
    }
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    ctClass.addField(CtField.make("private WeakReference jrAnnotations = null;", ctClass));
    ctClass.addField(CtField.make("private com.ibm.ws.wscontainer.DeployedModule jrModule = null;", ctClass));
    // The JAX-RS publisher of WebsphereJAXRS2Plugin reads the module through JrWebAppImpl.
    ctClass.addInterface(cp.get(JrWebAppImpl.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public Object jrGetDeployedModule() { return jrModule; }", ctClass));
    // Remembers the outer method's module argument so that jrReScanAnnotations can rerun the
    // method later.
    ctClass.getDeclaredMethod("populateJavaNameSpace").insertBefore("jrModule = $1;");
    ctClass.getDeclaredMethod("populateJavaNameSpace").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("populateJavaNameSpace".equals(m.getMethodName())) {
          // After the nested call, the previous injection-target map gets the new targets merged
          // in, if the weak reference still reaches it. The reference then points at the new map.
          // Example: the first run yields map A and the reference points to A; a rescan yields B,
          // A.putAll(B) runs, and the reference now points to B.
          m.replace(
            "$_ = $proceed($$);" +
            "Map m = null;" +
            "if (jrAnnotations != null) " +
            " m = (Map)jrAnnotations.get();" +
            "if (m != null) {" +
            "  m.putAll($_.getInjectionTargets());" +
            "}" +
            "jrAnnotations = new WeakReference($_.getInjectionTargets());");
        }
      }
    });

    // Does nothing until populateJavaNameSpace has run at least once and set jrModule.
    ctClass.addMethod(CtNewMethod.make("public void jrReScanAnnotations() {" +
                                       "  if (jrModule != null)" +
                                       "    populateJavaNameSpace(jrModule);" +
                                       "}", ctClass));
  }
}
