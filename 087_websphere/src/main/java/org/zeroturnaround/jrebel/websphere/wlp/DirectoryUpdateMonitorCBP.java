/*
 * Patches scanFile so that it returns early and logs a message for an uncached file under a
 * dropins path. This only happens when the file is not an .overlay file and was modified less than
 * ten seconds ago. Classes whose scanFile takes a PersistedLinkedMap-typed first parameter are
 * left unchanged.
 */
package org.zeroturnaround.jrebel.websphere.wlp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DirectoryUpdateMonitorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtMethod m = ctClass.getDeclaredMethod("scanFile");
        if (m.getParameterTypes()[0].getName().indexOf("PersistedLinkedMap") != -1) return;

        // Lets the injected source refer to LoggerFactory without its package prefix.
        cp.importPackage("org.zeroturnaround.javarebel");
        // Skip uncached dropins files modified within the last 10 seconds
        m.insertBefore("if ((cacheMap == null || cacheMap.get(f.getAbsolutePath()) == null)" +
                       " && f.getAbsolutePath().contains(\"dropins\")" +
                       " && !f.getName().endsWith(\".overlay\")" +
                       " && f.lastModified() + 10000 > System.currentTimeMillis()) {" +
                       "  LoggerFactory.getLogger(\"WebSphere\").infoEcho(\"Test hack, delaying deploy for \" + f);" +
                       "  return;" +
                       "}");
    }
}
