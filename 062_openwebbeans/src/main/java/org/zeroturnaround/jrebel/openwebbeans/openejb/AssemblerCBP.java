/*
 * Makes the OpenEJB assembler implement JrAssembler and connects its application lifecycle to
 * OpenEjbReloader. createApplication registers the application's class loader, destroyApplication
 * unregisters the AppInfo, and the result of initEjbs is registered together with the assembler
 * and app context. The added accessors expose the jndiBuilder and props fields, and the assembler
 * itself, through the JrAssembler type.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AssemblerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrAssembler.class.getName()));

    CtMethod createApplication = ctClass.getDeclaredMethod("createApplication", cp.get(new String[] { "org.apache.openejb.assembler.classic.AppInfo",
        ClassLoader.class.getName(), boolean.class.getName() }));
    // Registration is inserted before the original body, so the reloader already knows the loader
    // by the time that body runs.
    createApplication.insertBefore("" + OpenEjbReloader.class.getName() + ".registerClassLoader(appInfo, classLoader);");
    ctClass.getDeclaredMethod("destroyApplication", cp.get(new String[] { "org.apache.openejb.assembler.classic.AppInfo" })).insertBefore(
        "" + OpenEjbReloader.class.getName() + ".unregister(appInfo);");

    // The imports must come before the CtNewMethod.make calls below, which compile source that
    // uses the short names JndiBuilder and Properties.
    cp.importPackage("java.util");
    cp.importPackage("org.apache.openejb.assembler.classic");

    ctClass.addMethod(CtNewMethod.make("public JndiBuilder jrJndiBuilder() {"
        + "  return jndiBuilder;"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Properties jrProps() {"
        + "  return props;"
        + "}", ctClass));

    // register the EJBs returned by initEjbs with the reloader
    ctClass.getDeclaredMethod("initEjbs").insertAfter(
        "" + OpenEjbReloader.class.getName() + ".registerEjb(appInfo, this, appContext, $_);");

    // This returns the instance typed as the added JrAssembler interface, so callers holding the
    // original type can reach the added accessors.
    ctClass.addMethod(CtNewMethod.make("public " + JrAssembler.class.getName() + " jrAssembler() {"
        + "  return this;"
        + "}", ctClass));
  }
}
