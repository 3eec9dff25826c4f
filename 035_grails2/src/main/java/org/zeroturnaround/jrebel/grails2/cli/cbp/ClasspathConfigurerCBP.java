/*
 * Rewrites the Grails classpath configurer so that configuredClassLoader builds a
 * FilteringURLClassLoader, given the same constructor arguments as the URLClassLoader it replaces.
 */
package org.zeroturnaround.jrebel.grails2.cli.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.cli.classloader.FilteringURLClassLoader;

/**
 * Replaces the URLClassLoader created by configuredClassLoader with a FilteringURLClassLoader.
 */
public class ClasspathConfigurerCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		try {
			// The added logger field doubles as a marker: if it already exists, the class was
			// processed before and the method returns without instrumenting twice.
			ctClass.addField(CtField
					.make("private Logger jrLog = LoggerFactory.getLogger(\"Grails2-CLI\");", ctClass));
		} catch (DuplicateMemberException dme) {
			// already processed...
			return;
		}

		CtMethod method = ctClass.getDeclaredMethod("configuredClassLoader");
		method.instrument(new ExprEditor() {
			@Override
			public void edit(NewExpr e) throws CannotCompileException {
				// Only constructions of exactly java.net.URLClassLoader are swapped; $$ forwards
				// the original arguments, so FilteringURLClassLoader needs a matching constructor.
				if ("java.net.URLClassLoader".equals(e.getClassName())) {
					e.replace("{  $_ = new " + FilteringURLClassLoader.class.getName() + "($$);" + "}");
				}
			}
		});
	}


}
