/*
 * Adapts the standard class-loader processor to EeClassLoader by instrumenting its
 * loadClass(String, boolean) method. The findLoadedClass call inside that method is wrapped so
 * that a miss falls back to the integration's reloadable-class lookup. The lookup receives the
 * same loader ($0) and class name ($1).
 */
package org.zeroturnaround.jrebel.integration.kumuluz.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.StandardClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EeClassLoaderCBP extends StandardClassLoaderCBP {

    protected void patchFindClass(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        CtMethod loadClass = ctClass.getDeclaredMethod("loadClass", new CtClass[] {
                cp.get(String.class.getName()),
                CtClass.booleanType
        });

        // $_ keeps the original result, so a class that is already loaded is returned unchanged.
        // Only a null result reaches findReloadableClass.
        loadClass.instrument(JavassistUtil.strictMethodCallReplacer("findLoadedClass",
                "$_ = $proceed($$);" +
                "if ($_ == null) {" +
                    "  $_ = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                "}"));
    }
}
