/*
 * Makes the security collaborator drop cached bean access contexts for a class whenever that class
 * is reloaded. Each new instance registers itself as a class reload listener. onClassEvent walks
 * beanAccessContextCache and removes every context whose EJB method info names the reloaded class.
 * Classes without that field are left unchanged.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SecurityCollaboratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Removal goes through the iterator, which is how entries can be deleted from the values view
    // while looping over it. Registration is inserted after the constructors, so an instance
    // listens only once it has been built.
    CBPs
      .process(cp, ctClass)
      .skipIfNoField("beanAccessContextCache")
      .importPackage("java.util")
      .importPackage("com.ibm.ws.security.ejb")
      .importPackage("com.ibm.websphere.csi")
      .importPackage("org.zeroturnaround.javarebel")
      .importPackage("org.zeroturnaround.javarebel.integration.util")
      .addInterface(ClassEventListener.class)
      .addMethod("public void onClassEvent(int eventType, Class klass) {" +
          "  for (Iterator it = beanAccessContextCache.values().iterator(); it.hasNext(); ) {" +
          "    BeanAccessContext context = (BeanAccessContext) it.next();" +
          "    EJBMethodInfo methodInfo = context.getEJBMethodInfo();" +
          "    if (klass.getName().equals(methodInfo.getBeanClassName()))" +
          "      it.remove();" +
          "  }" +
          "}")
      .addMethod("public int priority() {" +
          "  return PRIORITY_DEFAULT;" +
          "}")
      .insertAfterLeafCtors("{" +
          "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));" +
          "}");
  }
}
