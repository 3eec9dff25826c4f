package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.util.Grails2Util;

/**
 * When relationships are configured again after a reload, a domain class added to its superclass's
 * subclasses replaces the entry of its old version instead of sitting beside it.
 */
public class GrailsDomainConfigurationUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("configureDomainClassRelationships").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // the only Set.add here adds to getSubClasses() of a superclass
        if ("add".equals(m.getMethodName()) && "java.util.Set".equals(m.getClassName())) {
          m.replace("{ $_ = " + Grails2Util.class.getName() + ".filterSubDomainClasses($0, $1); }");
        }
      }
    });
  }
}
