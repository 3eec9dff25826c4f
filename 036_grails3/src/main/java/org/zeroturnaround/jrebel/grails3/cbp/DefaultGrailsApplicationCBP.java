/*
 * Patches Grails' DefaultGrailsApplication in two ways. Creating an instance reports the Grails
 * version to usage statistics, and events published while an artefact is added run inside the
 * reload-block monitor key. Both edits insert source text that Javassist compiles, and the simple
 * names in it resolve through the packages imported in process.
 */
package org.zeroturnaround.jrebel.grails3.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails3.Grails3Plugin;

public class DefaultGrailsApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    injectStatsCollection(ctClass);
    processAddArtefact(cp, ctClass);
  }

  private void processAddArtefact(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {

    // The method is found by its exact signature, addArtefact(String, Class, boolean). If the
    // class lacks that overload, getDeclaredMethod throws NotFoundException out of process.
    CtMethod addArtefact = ctClass.getDeclaredMethod(
        "addArtefact",
        new CtClass[] {
          cp.get(String.class.getName()),
          cp.get(Class.class.getName()),
          cp.get(boolean.class.getName())
        }
    );

    addArtefact.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("publishEvent".equals(m.getMethodName())) {
          // Every publishEvent call inside addArtefact is replaced. $proceed($$) makes the
          // original call with its original arguments, and exit in finally releases the key even
          // when publishing throws.
          m.replace(
              "MonitorUtil.enter(\"" + Grails3Plugin.RELOAD_BLOCK_KEY + "\");" +
              "try {" +
              "  $proceed($$);" +
              "}finally {" +
              "  MonitorUtil.exit(\"" + Grails3Plugin.RELOAD_BLOCK_KEY + "\");" +
              "}");
        }
      }
    });
  }

  void injectStatsCollection(CtClass ctClass) throws CannotCompileException {
    CtConstructor[] ctConstructors = ctClass.getConstructors();
    // Send statistics when grails application is created
    for (CtConstructor ctor : ctConstructors) {
      // Only constructors that call super get the hook. So when one constructor delegates through
      // this(...), the statistics item is still added once per instance, at the end of the
      // constructor that calls super.
      if (ctor.callsSuper()) {
        ctor.insertAfter(
            "{" +
                "  StatisticsCollectorFactory.getInstance().addFrameworkStatisticsItem(" +
                "    \""+Grails3Plugin.STATS_PLUGIN_NAME+"\"," +
                "    applicationMeta.getGrailsVersion());" +
                "}");
      }
    }
  }
}
