/*
 * Makes the target URL-backed config source reloadable and also patches its own create factory.
 * The reloader is bound to the source's props field. Sources built through create start their
 * reloader at once. Later getValue, getProperties and getPropertyNames calls first reload the file
 * if it changed.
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

public class MpcSourceUrlCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage(JrConfigReloader.class.getName());
        cp.importPackage(JrReloadableConfigSource.class.getName());
        cp.importPackage("java.net");
        ctClass.addField(CtField.make("private JrConfigReloader jrReloader;", ctClass));
        ctClass.addInterface(cp.get(JrReloadableConfigSource.class.getName()));
        // The generated method needs a props field on the target class whose type JrConfigReloader
        // accepts.
        ctClass.addMethod(CtNewMethod.make("public void jrInitReloader(URL url) { " +
                " this.jrReloader = new JrConfigReloader(url, props);}", ctClass));

        // Looked up by name alone, so the class needs a method named create.
        CtMethod init = ctClass.getDeclaredMethod("create");
        // The snippet needs create's first parameter to be a URL, since $1 is passed to
        // jrInitReloader(URL).
        init.insertAfter("if ($_ instanceof JrReloadableConfigSource) { " +
                " ((JrReloadableConfigSource)$_).jrInitReloader($1);}");
        addCheckAndReload(ctClass, "getValue");
        addCheckAndReload(ctClass, "getProperties");
        // getPropertyNames is hooked too, so listed names reflect the current file just as values
        // do.
        addCheckAndReload(ctClass, "getPropertyNames");
    }
    
    /**
     * Inserted at entry so a reload runs before any of the three getters reads props. Sources with
     * no reloader skip it.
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
