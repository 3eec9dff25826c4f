/*
 * Patches the Grails project watcher so that it reports a reloading agent as present and runs its
 * loop only when GrailsForkUtil.isProjectWatcherOkToRun allows it. It also drops the register
 * calls made in its constructors.
 */
package org.zeroturnaround.jrebel.grails2.cli.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.cli.util.GrailsForkUtil;

public class GrailsProjectWatcherCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.codehaus.groovy.grails.compiler");
		// If either method is missing, NotFoundException ends patching at that point, and changes
		// already made, such as isReloadingAgentPresent returning true, stay in place.
		try {
			CtMethod isReloadingAgentPresentMethod = ctClass.getDeclaredMethod("isReloadingAgentPresent");
			isReloadingAgentPresentMethod.setBody( "{ return true; }");
			CtMethod method = ctClass.getDeclaredMethod("run");
			// The original run body is kept as __run, and the new run calls it only behind the
			// check; e.g. in a non-forked JVM whose run fork setting is true, run returns at once.
			ctClass.addMethod(CtNewMethod.copy(method, "__run", ctClass, null));
			method.setBody( "{  if ("+ GrailsForkUtil.class.getName() + ".isProjectWatcherOkToRun()) {"+
					"    __run();" +
			        "  }" +
			        "}");
			CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
			for (int i = 0; i < ctConstructors.length; i++) {
				CtConstructor cc = ctConstructors[i];
				cc.instrument(new ExprEditor() {
					@Override
					public void edit(MethodCall m) throws CannotCompileException {
						if ("register".equals(m.getMethodName())) {
							// Replacing the call with $_ = null removes every register call in
							// every constructor; any result it had is seen as null.
							m.replace("{ $_ = null; }");
						}
					}
				});
			}
		}
		catch (NotFoundException e) {
			// methods not present, nothing to patch
		}
	}

}
