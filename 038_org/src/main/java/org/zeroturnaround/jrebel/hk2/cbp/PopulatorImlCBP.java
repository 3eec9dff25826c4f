/*
 * Rewrites Populator's populate(DescriptorFileFinder, PopulatorPostProcessor[]) so that each call
 * to a method named bind inside it first hands bind's first argument and the local variable is to
 * PopulatorContextUtils.bindDescriptorToStream. The original call is then made unchanged. The
 * imported packages let the injected source use short class names.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PopulatorImlCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.bundled.javassist.util.proxy");
    cp.importPackage("org.glassfish.hk2.api");
    cp.importPackage("org.jvnet.hk2.internal");
    cp.importPackage("org.zeroturnaround.jrebel.hk2");
    cp.importPackage("org.zeroturnaround.jrebel.hk2.utils");

    CtClass[] paramTypes = cp.get(new String[] {"org.glassfish.hk2.api.DescriptorFileFinder", "org.glassfish.hk2.api.PopulatorPostProcessor[]"});

    // The parameter types select the one populate overload to edit; a lookup that finds none
    // throws and the class is left unprocessed.
    ctClass.getDeclaredMethod("populate", paramTypes).instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("bind")) {
            // The match is on the method name alone, so any bind call in the body is wrapped. $1
            // is the call's first argument, and is must be a local variable visible at that call
            // site. $_ = $proceed($$) keeps the original call and its return value.
            m.replace("{  PopulatorContextUtils.bindDescriptorToStream($1, is);  $_ = $proceed($$); }");
          }
        }

      });
  }
  
}
