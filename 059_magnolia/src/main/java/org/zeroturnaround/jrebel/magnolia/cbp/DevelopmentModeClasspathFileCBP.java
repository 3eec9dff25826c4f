package org.zeroturnaround.jrebel.magnolia.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This is a CBP for switching between development version of resources (found through the context class loader) and production version from
 * the jar file under development mode. If the context class loader does not find the resource, the original classpath location is opened.
 */
public class DevelopmentModeClasspathFileCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        instrumentOpenStream(ctClass);
    }

    private void instrumentOpenStream(CtClass ctClass) throws CannotCompileException, NotFoundException {
        // Throws NotFoundException unless the class itself declares openStream.
        ctClass.getDeclaredMethod("openStream").instrument(new ExprEditor() {

            @Override
            public void edit(MethodCall m) throws CannotCompileException {

                // Matches by name only, so every call named open inside openStream is rewritten,
                // whatever its receiver.
                if ("open".equals(m.getMethodName())) {

                    // Replaces the call without using its arguments. $_ gets the context class
                    // loader's copy of the resource when one is found, else classpathLocation's
                    // stream, so the original open never runs.
                    m.replace("java.net.URL resourceUrl = (java.net.URL) Thread.currentThread().getContextClassLoader().getResource(this.jarResource.getPathRelativeToClasspathElement());"
                        + "if (resourceUrl != null) {"
                        + "  $_ = resourceUrl.openStream();"
                        + "} else {"
                        + "  $_ = this.classpathLocation.openStream();"
                        + "}");
                }
            }
        });
    }
}
