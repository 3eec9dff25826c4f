/*
 * Instruments a module metadata listener so that each call it makes to a JaxWsModuleInfoBuilder
 * build method first casts the third argument to JrJaxWsModuleInfo and calls jrInit with the
 * builder and the first two arguments, then runs the original build.
 */
package org.zeroturnaround.jrebel.websphere.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JaxWsModuleMetaDataListenerCBP extends JavassistClassBytecodeProcessor {
  /**
   * Filled in by the first process call, then reused.
   */
  private static Class rebelContainerClass;
  private static Class jrJaxWsModuleInfoClass;

  public void process(ClassPool cp, ClassLoader cl, final CtClass clazz) throws Exception {
    cp.importPackage((rebelContainerClass != null
      ? rebelContainerClass
      : (rebelContainerClass = loadClass("org.zeroturnaround.jrebel.websphere.servlet.wlp.RebelContainer"))).getName());

    // Throws NotFoundException if neither method exists.
    CtMethod ce = metadataCreated(clazz);

    ce.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("build")
                && m.getClassName().endsWith("JaxWsModuleInfoBuilder")) {
            // $0 is the builder the call targets, $1 to $3 are its arguments, and $_ =
            // $proceed($$) runs the original call and keeps its result.
            m.replace(
              "((" + (jrJaxWsModuleInfoClass != null
                ? jrJaxWsModuleInfoClass
                : (jrJaxWsModuleInfoClass = loadClass("org.zeroturnaround.jrebel.websphere.jaxws.JrJaxWsModuleInfo"))).getName() + ") $3).jrInit($0, $1, $2);"
                + "$_ = $proceed($$);"
            );
          }
        }
      }
    );
  }

  private CtMethod metadataCreated(CtClass clazz) throws NotFoundException {
    try {
      return clazz.getDeclaredMethod("extendModuleMetaData");
    }
    catch (NotFoundException e) {
      return clazz.getDeclaredMethod("moduleMetaDataCreated");
    }
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // Rethrows the checked lookup failure as an unchecked error, keeping the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
