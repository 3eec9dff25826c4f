/*
 * Adds a cascading jrReinitialize to an EJB bundle descriptor, which reinitializes each EJB it
 * holds and then calls the superclass version. Nothing changes unless a visit method takes one of
 * two known visitor types. When such a method is found, it also calls jrSaveValidator with its
 * visitor argument before running its own body.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.JrReinitialize;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrEjbBundleDescriptor;

public class EjbBundleDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = getVisitMethod(cp, ctClass);
    if (m == null) return;

    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.deployment.common");

    // An empty jrReinitialize is added to the direct superclass so that the super.jrReinitialize()
    // call below compiles. This changes the superclass's CtClass in the same pool.
    CtClass archClass = ctClass.getSuperclass();
    archClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", archClass));
    ctClass.addInterface(cp.get(JrEjbBundleDescriptor.class.getName()));

    // The visitor argument is passed to jrSaveValidator before the original visit body runs.
    m.insertBefore(
        "{" +
        "jrSaveValidator($1);" +
        "}");


    // Every element of getEjbs() is cast to JrReinitialize, so every EJB descriptor in the bundle
    // must implement it. The superclass call runs last, after all EJBs.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize() {" +
            "Logger log = LoggerFactory.getLogger(\"GlassFish-EjbBundleDescriptor\");" +
            "log.info(\"Reinitializing bundle: {}\", getName());" +
            "for (Iterator i = getEjbs().iterator(); i.hasNext();) {" +
            "(("+JrReinitialize.class.getName() + ") i.next()).jrReinitialize();" +
            "}" +
            "super.jrReinitialize();" +
        "}",
        ctClass));
  }

  /**
   * Matches visit by a parameter-descriptor prefix, trying EjbBundleVisitor first and then
   * DescriptorVisitor. Returns null when neither matches, and process then leaves the class
   * unchanged.
   */
  private CtMethod getVisitMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    try {
      return JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "visit", "(Lcom/sun/enterprise/deployment/util/EjbBundleVisitor;)");
    }
    catch (NotFoundException e) {
      try {
        return JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "visit", "(Lorg/glassfish/deployment/common/DescriptorVisitor;)");
      }
      catch (NotFoundException e1) {
      }
    }
    return null;
  }

}
