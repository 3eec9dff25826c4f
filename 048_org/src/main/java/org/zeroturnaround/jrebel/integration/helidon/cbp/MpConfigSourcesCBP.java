/*
 * Patches the factory method that builds a config source from a URL. Any source it returns that
 * implements JrReloadableConfigSource is handed that URL, so the source starts its own reloader.
 */
package org.zeroturnaround.jrebel.integration.helidon.cbp;

import io.helidon.microprofile.config.JrConfigReloader;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.helidon.JrReloadableConfigSource;

public class MpConfigSourcesCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage(JrConfigReloader.class.getName());
        cp.importPackage(JrReloadableConfigSource.class.getName());
        cp.importPackage("java.net");

        // Looks up the create overload that takes exactly one URL and fails with NotFoundException
        // if the class lacks it.
        CtMethod createMethod = ctClass.getDeclaredMethod("create", new CtClass[] {cp.get(URL.class.getName())});
        // $_ is the returned source and $1 the URL. Sources that don't implement the interface
        // pass through untouched.
        createMethod.insertAfter("if ($_ instanceof JrReloadableConfigSource) { " +
                " ((JrReloadableConfigSource)$_).jrInitReloader($1);}");
    }
}
