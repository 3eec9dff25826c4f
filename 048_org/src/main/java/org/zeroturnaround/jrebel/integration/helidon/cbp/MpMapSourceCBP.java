/*
 * Turns the target config source into a JrReloadableConfigSource. It adds a reloader field and a
 * jrInitReloader method that binds the reloader to the source's existing map field. Its getValue
 * and getProperties then check for changes before they read. Until jrInitReloader is called, the
 * field stays null and both getters behave as before.
 */
package org.zeroturnaround.jrebel.integration.helidon.cbp;

import io.helidon.microprofile.config.JrConfigReloader;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.helidon.JrReloadableConfigSource;

public class MpMapSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage(JrConfigReloader.class.getName());
        cp.importPackage(JrReloadableConfigSource.class.getName());
        cp.importPackage("java.net");
        ctClass.addField(CtField.make("private JrConfigReloader jrReloader;", ctClass));
        ctClass.addInterface(cp.get(JrReloadableConfigSource.class.getName()));
        // The generated body compiles only if the target class has a field named map with a type
        // the JrConfigReloader constructor accepts.
        ctClass.addMethod(CtNewMethod.make("public void jrInitReloader(URL url) { " +
                " this.jrReloader = new JrConfigReloader(url, map);}", ctClass));
        addCheckAndReload(ctClass, "getValue");
        addCheckAndReload(ctClass, "getProperties");
    }
    
    /**
     * The check goes at method entry, so a changed file is loaded into the map before the getter
     * reads it. The null test covers sources that were never given a URL.
     */
    private void addCheckAndReload(CtClass ctClass, String methodName) throws CannotCompileException, NotFoundException {
        CtMethod init = ctClass.getDeclaredMethod(methodName);
        init.insertBefore("{ " +
                " if (jrReloader != null) { " +
                "   jrReloader.checkAndReload(); " +
                " }" + 
                "}");
    }
    
}
