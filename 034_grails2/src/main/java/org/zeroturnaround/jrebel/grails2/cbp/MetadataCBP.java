/*
 * Changes loadFromDefault so that each getResourceAsStream call in it is replaced by
 * Grails2Util.getOriginalResourceAsStream. The helper's stream becomes the call's result.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.util.Grails2Util;

public class MetadataCBP extends CacheAwareJavassistClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("java.util");
      ctClass.getDeclaredMethod("loadFromDefault").instrument(new ExprEditor() {
         public void edit(MethodCall m) throws CannotCompileException {
            // $0 is the object the call was made on and $1 the resource name; the original call
            // never proceeds, so the result comes only from the helper.
            if ("getResourceAsStream".equals(m.getMethodName())) {
               m.replace("" +
                  "{" +
                  " $_ = " + Grails2Util.class.getName() + ".getOriginalResourceAsStream($0, $1); " +
                  "}");
            }
         }
      });
   }
}
