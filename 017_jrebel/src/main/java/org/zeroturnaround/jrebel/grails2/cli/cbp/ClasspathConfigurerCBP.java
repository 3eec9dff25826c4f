/*
 * Rewrites ClasspathConfigurer so that configuredClassLoader constructs a FilteringURLClassLoader
 * wherever it would construct a java.net.URLClassLoader, passing the same arguments.
 */
package org.zeroturnaround.jrebel.grails2.cli.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.cli.classloader.FilteringURLClassLoader;

public class ClasspathConfigurerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        try {
            // The added logger field doubles as a marker. If the class already has it, addField
            // throws DuplicateMemberException and processing returns, so the method is never
            // instrumented twice.
            ctClass.addField(CtField.make("private Logger jrLog = LoggerFactory.getLogger(\"Grails-CLI\");", ctClass));
        } catch (DuplicateMemberException e) {
            return;
        }
        ctClass.getDeclaredMethod("configuredClassLoader").instrument(new ExprEditor() {

            @Override
            public void edit(NewExpr e) throws CannotCompileException {
                if ("java.net.URLClassLoader".equals(e.getClassName())) {
                    // Only a new of exactly URLClassLoader is swapped. $$ forwards the original
                    // constructor arguments and $_ takes the new instance.
                    e.replace("{  $_ = new " + FilteringURLClassLoader.class.getName() + "($$);}");
                }
            }
        });
    }

}
