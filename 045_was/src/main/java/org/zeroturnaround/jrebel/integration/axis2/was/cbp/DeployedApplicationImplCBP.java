/*
 * Appends code to start that reports the started application to Axis2WasReloader.notifyAppStarted.
 * It passes the application name and a map from each deployed module to its binaries path. A
 * module whose path lookup throws FileNotFoundException is logged as a warning and mapped to null,
 * so it still appears in the map.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.Axis2WasReloader;

public class DeployedApplicationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

        classPool.importPackage("com.ibm.ws.runtime.deploy");
        classPool.importPackage("org.zeroturnaround.javarebel");
        classPool.importPackage("java.io");
        classPool.importPackage("java.util");

        CtMethod method = ctClass.getDeclaredMethod("start");
        // Only FileNotFoundException is caught: any other exception from a module ends the loop
        // and skips the notify call. Like all insertAfter code, this runs only when start returns
        // without throwing. The reloader class is named through Class.getName so the injected call
        // uses its fully qualified name.
        method.insertAfter(
            "String name = getName();" +
            "  Map binaries = new HashMap();" +
            "  Iterator modules = getModules().iterator();" +
            "  while (modules.hasNext()) { " +
            "    DeployedModule module = ((DeployedModule) modules.next());" +
            "    try { " +
            "      String binariesPath = module.getModuleFile().getBinariesPath();" +
            "      binaries.put(module, binariesPath);" +
            "    } catch (FileNotFoundException ex) { " +
            "      LoggerFactory.getLogger(\"WebSphere-Axis2\").warn(\"Couldn't resolve binariesPath for module \" + module.getName(), ex); " +
            "      binaries.put(module, null); " +
            "    } " +
            "  } " +
            Axis2WasReloader.class.getName() + ".notifyAppStarted(name, binaries);");

    }

}
