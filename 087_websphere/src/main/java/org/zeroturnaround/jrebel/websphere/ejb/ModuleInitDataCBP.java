/*
 * Rewrites the module init data class so it implements `RebelApplicationHolder` and can report the
 * `RebelApplication` it belongs to. `process` adds the imports, then picks one of two ways to
 * implement the getter, based on whether the class pool can see
 * `com.ibm.ws.runtime.deploy.DeployedModule`. If that class is absent, the application is captured
 * once when the object is constructed. If it is present, the application is looked up through the
 * deployed module each time the getter is called.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;
import org.zeroturnaround.jrebel.websphere.common.RebelStartupContext;

public class ModuleInitDataCBP extends JavassistClassBytecodeProcessor {

  public ModuleInitDataCBP() {
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("java.util");

    implementRebelApplicationHolder(cp, ctClass);
  }

  private void implementRebelApplicationHolder(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    ctClass.addInterface(cp.get(RebelApplicationHolder.class.getName()));
    // `getOrNull` returns null instead of throwing when the class is missing, so the presence test
    // is just a null check.
    if (cp.getOrNull("com.ibm.ws.runtime.deploy.DeployedModule") == null) {
      implementRebelApplicationHolderWlp(cp, ctClass);
    } else {
      implementRebelApplicationHolderWas(cp, ctClass);
    }
  }

  private void implementRebelApplicationHolderWlp(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // Holds the application taken from the startup context when the object is built.
    ctClass.addField(CtField.make("private RebelApplication __application;", ctClass));

    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor c = ctors[i];
      // Only constructors that call `super()` get the assignment, so a constructor that delegates
      // through `this(...)` does not set the field twice; the inserted code runs after the
      // constructor body.
      if (c.callsSuper()) {
        c.insertAfter("__application = " + RebelStartupContext.class.getName()
            + ".getApplicationOrNull();");
      }
    }

    // Returns the captured value, which is null if `getApplicationOrNull` found no application at
    // construction time.
    ctClass.addMethod(
        CtNewMethod.make(
            "public RebelApplication getRebelApplication() {  return __application;}", ctClass
        )
    );
  }

  /**
   * No field is added on this path; each call finds the owning module through
   * `WebsphereUtil.getModule` and casts that module's deployed application to `RebelApplication`.
   */
  private void implementRebelApplicationHolderWas(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    cp.importPackage("com.ibm.ws.runtime.deploy");
    ctClass.addMethod(
        CtNewMethod.make(
            "public RebelApplication getRebelApplication() {" +
            "  DeployedModule module = (DeployedModule)" + WebsphereUtil.class.getName() + ".getModule(this);" +
            "  return (RebelApplication)module.getDeployedApplication();" +
            "}", ctClass
        )
    );
  }
}
