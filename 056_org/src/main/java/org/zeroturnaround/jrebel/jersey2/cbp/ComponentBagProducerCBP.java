/*
 * Rewrites the class's call method so that each call inside it to a method named error is guarded.
 * While the Jersey2 reload monitor is active, the call is skipped and its first argument is logged
 * at info level instead. Otherwise the original call proceeds with its own arguments and result.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ComponentBagProducerCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the injected source below use class names without package prefixes.
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.zeroturnaround.jrebel.jersey2");

		ctClass.getDeclaredMethod("call").instrument(
				new ExprEditor() {
					public void edit(MethodCall m) throws CannotCompileException {
						if ("error".equals(m.getMethodName())) {
							m.replace("if (MonitorUtil.isActive(Jersey2Plugin.JR_JERSEY2_RELOAD_KEY)) { "
									+ " LoggerFactory.getLogger(\"Jersey2\").info(\"Suppress Jersey error: {}\", $1);"
									+ "} else { "
									+ " $_ = $proceed($$);"
									+ "}");
						}
					}
				}

		);
	}

}
