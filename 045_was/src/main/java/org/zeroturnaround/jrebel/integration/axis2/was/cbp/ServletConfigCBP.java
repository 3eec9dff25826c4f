/*
 * Remembers the first class name passed to setClassName and adds jrReInit, which restores that
 * name and clears the mappings. WASAxis2ExtensionProcessorCBP calls jrReInit on every servlet
 * config before it rebuilds them.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.Axis2Reloadable;

public class ServletConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("private String firstClassName = null;", ctClass));

    CtMethod setClassName = ctClass.getDeclaredMethod("setClassName");
    // Only the first value is kept. The call jrReInit makes with firstClassName also passes
    // through this guard and leaves the field unchanged.
    setClassName.insertBefore(
      "if (firstClassName == null) {" +
      "  firstClassName = $1;" +
      "}");

    ctClass.addInterface(cp.getCtClass(Axis2Reloadable.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReInit(){" +
      "  if (firstClassName != null) {" +
      "    setClassName(firstClassName);" +
      "  }" +
      "  getMappings().clear();" +
      "}", ctClass));
  }
}
