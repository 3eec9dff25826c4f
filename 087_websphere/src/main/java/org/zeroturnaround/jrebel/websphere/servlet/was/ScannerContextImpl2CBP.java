/*
 * Adds a static helper getFiles(Module, String) to the processed class, then rewrites each
 * one-argument getAllFiles call inside scanClassesDir(String, Set) so that it goes through that
 * helper first. The helper yields null unless the reload monitor is active and the module wraps a
 * ModuleFile, so scanning only changes in that case.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ScannerContextImpl2CBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings given to CtMethod.make and m.replace use short names
    // such as Module, WTPFile and MonitorUtil, so they must come first.
    cp.importPackage("com.ibm.wsspi.ecs.module");
    cp.importPackage("com.ibm.ws.ecs.internal.wtp.module.impl");
    cp.importPackage("com.ibm.etools.commonarchive");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.was");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.scanning.was");


    CtMethod addedMethod = CtMethod.make("private static java.util.List getFiles(Module module, String dir) {  " +
        "if (!MonitorUtil.isActive(RebelWebApp.RELOAD_KEY)) {    return null;  }  " +
        "if (!(module instanceof WTPFile))    return null;  " +
        "Object o = ((WTPFile) module).getWtpFile();  if (!(o instanceof ModuleFile))    return null;  ModuleFile mf = (ModuleFile) o;  " +
        "return MappedFileIterator.getFilteredFiles(mf.getBinariesPath(), dir, File.class);}", ctClass);
    // The method has to be added before instrumenting, because the replacement code calls
    // getFiles.
    ctClass.addMethod(addedMethod);

    // The String and Set names come from the lazily cached Class objects. If no such method is
    // declared, NotFoundException propagates out of process.
    CtMethod originMethod = ctClass.getDeclaredMethod("scanClassesDir",
        cp.get(new String[]{(stringClass != null? stringClass : (stringClass = classForName("java.lang.String"))).getName(), (setClass != null? setClass : (setClass = classForName("java.util.Set"))).getName()}));

    originMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        try {
          // Use the mapped files when available, otherwise fall back to the original call
          if ("getAllFiles".equals(m.getMethodName()) && m.getMethod().getParameterTypes().length == 1) {
            // $0 is the call's target and $1 its single argument. $proceed($$) repeats the
            // original call with the same arguments.
            m.replace("Object result = getFiles($0, $1);" +
                "$_ = result != null ? result : $proceed($$);");
          }
        } catch (NotFoundException e) {
        }
      }
    });
  }

  /**
   * Filled on first use by classForName and reused afterwards.
   */
  static Class stringClass;
  static Class setClass;
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class is reported as an unchecked NoClassDefFoundError that keeps the original
      // exception as its cause.
      throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
    }
  }
}
