/*
 * Makes ResourceConfig's WrappingResourceConfig implement JrWrappingResourceConfig so it can be
 * extended, rescanned and copied. addClasses merges into defaultClasses, and rescan returns
 * _getClasses. createCopy builds a new wrapper from the same application, application class and
 * default classes, then copies resources, class loader, properties and, where supported, the
 * application name. _getClasses and _getSingletons are patched to cope with a null wrapped
 * application.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.glassfish.jersey.server.JrWrappingResourceConfig;

public class ResourceConfigWrappingResourceConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage(JrWrappingResourceConfig.class.getName());

    ctClass.addInterface(cp.get(JrWrappingResourceConfig.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public void addClasses(Set defaultClasses) {  this.defaultClasses.addAll(defaultClasses); }", ctClass));
    ctClass.addMethod(CtMethod.make("public Set rescan() {   return _getClasses(); }", ctClass));
    // Whether createCopy copies the application name is decided once, when the class is processed.
    // The call is emitted only if getApplicationName is visible in this Jersey version.
    ctClass.addMethod(CtMethod.make("public JrWrappingResourceConfig createCopy() {" +
        "  ResourceConfig$WrappingResourceConfig copy = new ResourceConfig$WrappingResourceConfig(application, applicationClass, defaultClasses);" +
        "  copy.registerResources(getResources());" +
        "  copy.setClassLoader(getClassLoader());" +
        "  copy.addProperties(getProperties());" +
        (JavassistUtil.isMethodVisible(ctClass, "getApplicationName") ? "copy.setApplicationName(getApplicationName());" : "") +
        "  return copy;" +
        "}", ctClass));

    // the wrapped application may be null; guard calls on it
    ctClass.getDeclaredMethod("_getClasses").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every getClasses call inside _getClasses is patched. A null receiver yields null instead
        // of throwing.
        if ("getClasses".equals(m.getMethodName())) {
          m.replace("$_ = $0 == null ? null : $proceed($$);");
        }
      }
    });

    // A null application makes _getSingletons return a new empty HashSet before its original body
    // runs.
    ctClass.getDeclaredMethod("_getSingletons").insertBefore("if (application == null) { " +
        " return new HashSet()" +
        ";}");
  }
  
}
