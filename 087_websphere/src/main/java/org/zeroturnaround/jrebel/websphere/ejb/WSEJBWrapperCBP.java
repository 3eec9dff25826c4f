/*
 * Rewrites a wrapper class so that ejbPreInvoke first checks whether the bean class in bmd is
 * reloadable and, if so, registers bmd with the application's EJB reloader. The added
 * getEJBReloader finds that reloader by casting bmd to RebelApplicationHolder and asking its
 * application.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;

/**
 * Registers the bean metadata of reloadable beans with the EJB reloader
 * before each invocation.
 */
public class WSEJBWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("com.ibm.ws.runtime.component");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.ws.metadata.ejb");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));
    
    String getEJBReloaderMethod =
        "private EJBReloader getEJBReloader() {"
            + "  RebelApplication app = (("+RebelApplicationHolder.class.getName()+") bmd).getRebelApplication();"
            + "  return app.getReloader();"
            + "}";

    ctClass.addMethod(CtMethod.make(getEJBReloaderMethod, ctClass));
    // insertBefore puts the check ahead of the existing body, so registration is attempted on
    // every invocation before the wrapped call proceeds.
    ctClass.getDeclaredMethod("ejbPreInvoke").insertBefore(
        "if (ReloaderFactory.getInstance().isReloadableClass(bmd.enterpriseBeanClass)) {" + "  getEJBReloader().registerWebserviceBMD(bmd);" + "}");
  }
}
