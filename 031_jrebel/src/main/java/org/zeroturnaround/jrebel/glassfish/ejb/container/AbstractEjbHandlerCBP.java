/*
 * Rewrites the EJB handler class's bytecode as it loads. In setBusinessAndHomeInterfaces, every
 * contains call reports false. In processAnnotation, the descriptor validity check passes during
 * reloads, and the by-class-name lookup returns only descriptors flagged for annotation
 * processing.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrEjbDescriptor;

/**
 * Impl of {@link org.zeroturnaround.javarebel.ClassBytecodeProcessor} for
 * the {@code AbstractEjbHandler} class.
 */
public class AbstractEjbHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Every call named contains inside setBusinessAndHomeInterfaces yields false without running,
    // whatever its receiver.
    ctClass.getDeclaredMethod("setBusinessAndHomeInterfaces").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("contains")) {
          m.replace("$_ = false;");
        }
      }
    });

    ctClass.getDeclaredMethod("processAnnotation").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // The test checks whether the call name is a suffix of the literal, so it matches a call
        // named isValidEjbDescriptor. While GlassFishReloader reports a reload, the original check
        // is skipped and true is used.
        if ("isValidEjbDescriptor".endsWith(m.getMethodName())) {
          m.replace("if (" + GlassFishReloader.class.getName() + ".isReloading())  $_ = true;" + //
              "else  $_ = $proceed($$);");
        } else if ("getEjbByClassName".endsWith(m.getMethodName())) {
          // Each returned descriptor is cast to JrEjbDescriptor and kept only if it needs
          // annotation processing. The zero-length array of the returned component type makes
          // toArray allocate that same type. For example, three descriptors with one flagged give
          // a one-element array of the original type.
          m.replace("Object[] descs = $proceed($$);" + //
              "List result = new ArrayList();" + //
              "for (int i = 0; i < descs.length; i++) {  " + //
              JrEjbDescriptor.class.getName() + " desc = (" + JrEjbDescriptor.class.getName() + ") descs[i];   " + "if (desc.jrNeedsAnnotationProcessing()) {     result.add(desc);   }}" + //
              "$_ = ($r) result.toArray(($r) java.lang.reflect.Array.newInstance(descs.getClass().getComponentType(), 0));");
        }
      }
    });
  }

}
