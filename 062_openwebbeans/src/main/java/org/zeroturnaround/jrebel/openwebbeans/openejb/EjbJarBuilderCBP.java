/*
 * In build, every read of the enterpriseBeans field is replaced by the result of
 * OpenEjbReloader.filterNewEjbs applied to the field's value, so build works on what the filter
 * returns. Writes to the field are left alone.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EjbJarBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("build").instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && "enterpriseBeans".equals(f.getFieldName())) {
          f.replace("$_ = " + OpenEjbReloader.class.getName() + ".filterNewEjbs($proceed());");
        }
      }});
  }

}
