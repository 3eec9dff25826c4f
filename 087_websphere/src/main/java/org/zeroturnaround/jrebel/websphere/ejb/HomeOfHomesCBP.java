/*
 * Makes a loaded class implement JrHomeOfHomes and adds replaceHome(Object). When the class
 * declares removeHome(BeanMetaData), replaceHome re-registers a home from its metadata; otherwise
 * it does nothing.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class HomeOfHomesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @SuppressWarnings("unused")
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrHomeOfHomes.class.getName()));

    // Checks the parameter type, not just the name, since the injected body calls removeHome with
    // a BeanMetaData.
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "removeHome", new String[]{"com.ibm.ejs.container.BeanMetaData"})) {
      // The homesByName entry is read before removeHome and put back after addHome, so a record
      // that existed survives re-registration; if none existed, whatever addHome stored stays.
      ctClass.addMethod(CtNewMethod.make("public void replaceHome(Object o) {" +
          "  com.ibm.ejs.container.BeanMetaData bmd = (com.ibm.ejs.container.BeanMetaData) o;" +
          "  Object homeRecord = this.homesByName.get(bmd.j2eeName);" +
          "  removeHome(bmd);" +
          "  addHome(bmd);" +
          "  if (homeRecord != null)" +
          "    this.homesByName.put(bmd.j2eeName, homeRecord);" +
          "}", ctClass));
    } else {
      // Still adds the method, so callers can invoke replaceHome on any processed class.
      ctClass.addMethod(CtNewMethod.make("public void replaceHome(Object o) {}", ctClass));
    }
  }

}
