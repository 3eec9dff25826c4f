package org.zeroturnaround.javarebel.agent;

import java.util.jar.JarFile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The processors by which the agent learns that the application's main class starts (it then runs
 * the after-main callbacks) and that Tomcat destroys a web application's class loader (it then
 * tells the loader's destruction listeners).
 */
class AgentHooks {

  private static final String INTEGRATION = "((" + AgentIntegration.class.getName() + ") " + IntegrationFactory.class.getName() + ".getInstance())";

  static void register(AgentIntegration integration) {
    String main = mainClassName();
    if (main != null) {
      integration.addIntegrationProcessor(main, new JavassistClassBytecodeProcessor() {
        public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
          ctClass.makeClassInitializer().insertBefore(INTEGRATION + ".mainStarted();");
        }
      });
    }
    integration.addIntegrationProcessor("org.apache.catalina.loader.WebappClassLoaderBase", new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.getDeclaredMethod("destroy").insertBefore(INTEGRATION + ".classLoaderDestroyed($0);");
      }
    });
  }

  /**
   * The class whose main the JVM runs: the first word of its command line (after its module's name,
   * as in a source-file or module start), or the Main-Class of the jar named there.
   */
  static String mainClassName() {
    String[] command = System.getProperty("sun.java.command", "").trim().split("\\s+");
    if (!command[0].endsWith(".jar"))
      return command[0].length() == 0 ? null : command[0].substring(command[0].indexOf('/') + 1);
    try (JarFile jar = new JarFile(command[0])) {
      return jar.getManifest().getMainAttributes().getValue("Main-Class");
    }
    catch (Exception e) {
      return null;
    }
  }
}
