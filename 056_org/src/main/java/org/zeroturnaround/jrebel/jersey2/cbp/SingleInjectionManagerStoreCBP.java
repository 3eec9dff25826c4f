/*
 * Rewrites registerInjectionManager so that, while the JR_JERSEY2_RELOAD monitor is active, the
 * method sees no previously stored injection manager.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Intercepting reads of the injectionManager field in SingleInjectionManagerStore#registerInjectionManager
 *
 * the field is read as null while reloading
 */
public class SingleInjectionManagerStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        // The method is looked up by name only, so if it is overloaded, only the one Javassist
        // returns is changed; other methods of the class still read the real field.
        CtMethod registerInjectionManager = ctClass.getDeclaredMethod("registerInjectionManager");
        registerInjectionManager.instrument(new ExprEditor() {
            @Override
            public void edit(FieldAccess f) throws CannotCompileException {
                // Writes to injectionManager are untouched, so the method can still store a new
                // manager. Outside reload, $proceed($$) performs the original read.
                if (f.isReader() && f.getFieldName().equals("injectionManager")) {
                    f.replace("if (MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) {" +
                            "  $_ = null;" +
                            "} else {" +
                            "  $_ = $proceed($$);" +
                            "}");
                }
            }
        });
    }
}
