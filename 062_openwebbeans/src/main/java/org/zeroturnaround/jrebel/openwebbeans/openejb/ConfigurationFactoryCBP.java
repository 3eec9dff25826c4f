/*
 * Wraps configureApplication(AppModule) so that each call registers this factory with
 * OpenEjbReloader and runs inside the reloader for that module. The original body is copied into
 * an overload with an extra Void parameter. The original method is then replaced by code that
 * enters the reloader, calls the copy, and exits in a finally block. Two added methods give
 * JrConfigurationFactory callers direct access to the copy and to AppInfoBuilder.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ConfigurationFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.apache.openejb.config.AppInfoBuilder");

    ctClass.addInterface(cp.get(JrConfigurationFactory.class.getName()));

    CtMethod m = ctClass.getDeclaredMethod("configureApplication", cp.get(new String[]{"org.apache.openejb.config.AppModule"}));

    CtMethod copyMethod = CtNewMethod.copy(m, "configureApplication", ctClass, null);
    // The Void parameter only gives the copy a distinct signature. Callers pass (Void) null, and
    // the cast selects this overload rather than the wrapper.
    copyMethod.addParameter(cp.get(Void.class.getName()));
    ctClass.addMethod(copyMethod);

    // the original method now runs its copy inside the reloader context
    m.setBody("{"
        + "  " + OpenEjbReloader.class.getName() + ".registerConfigurationFactory($1, (" + JrConfigurationFactory.class.getName() + ") this);"
        + "  " + OpenEjbReloader.class.getName() + " reloader = " + OpenEjbReloader.class.getName() + ".getReloader($1);"
        + "  " + OpenEjbReloader.class.getName() + ".enterReloader(reloader);"
        + "  try {"
        + "    return configureApplication($1, (Void) null);"
        + "  } finally {"
        + "    " + OpenEjbReloader.class.getName() + ".exitReloader();"
        + "  }"
        + "}");

    // This calls the copy, not the wrapper, so it skips registration and reloader entry.
    ctClass.addMethod(CtNewMethod.make("public org.apache.openejb.assembler.classic.AppInfo jrConfigureApplication(org.apache.openejb.config.AppModule appModule) {"
        + "  return configureApplication($1, (Void) null);"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public org.apache.openejb.assembler.classic.AppInfo jrAppModuleToAppInfo(org.apache.openejb.config.AppModule appModule) {"
        + "  return new AppInfoBuilder(this).build(appModule);"
        + "}", ctClass));
  }

}
