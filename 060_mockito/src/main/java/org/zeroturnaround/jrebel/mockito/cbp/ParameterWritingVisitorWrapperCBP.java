/*
 * Patches Mockito's parameter-writing visitor wrapper to implement
 * JrParameterWritingVisitorWrapper, adding a field and a setter that the patched inline generator
 * fills after visit. Inside wrap, each construction of a ParameterAddingClassVisitor is rewritten.
 * When the field holds a value, the second constructor argument is replaced by it, cast to a Byte
 * Buddy TypeDescription.
 */
package org.zeroturnaround.jrebel.mockito.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.mockito.JrParameterWritingVisitorWrapper;

public class ParameterWritingVisitorWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrParameterWritingVisitorWrapper.class.getName()));
    // The field is typed Object to match the setter, and null means the original argument is kept.
    ctClass.addField(CtField.make("private Object jrTypeDescription = null;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setJrTypeDescription(Object td) {" +
            "  jrTypeDescription = td;" +
            "}", ctClass));
    ctClass.getDeclaredMethod("wrap").instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // use the type description of the reloaded class when one was set
        if (e.getClassName().endsWith("ParameterAddingClassVisitor")) {
          e.replace("if (jrTypeDescription != null) {" +
                  "  $2 = (net.bytebuddy.description.type.TypeDescription) jrTypeDescription;" +
                  "}" +
                  "$_ = $proceed($$);");
        }
      }
    });
  }

}
