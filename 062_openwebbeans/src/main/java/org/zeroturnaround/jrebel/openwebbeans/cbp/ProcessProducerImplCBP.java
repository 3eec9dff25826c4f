/*
 * Rewrites getProducer, setProducer and getAnnotatedMember so that every checkState call inside
 * them runs only while the myfaces-flows monitor is not active. patch instruments each method
 * separately.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Skips the state checks of the producer accessors while the myfaces-flows monitor is active.
 */
public class ProcessProducerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		patch(ctClass, "getProducer");
		patch(ctClass, "setProducer");
		patch(ctClass, "getAnnotatedMember");
	}

	private void patch(CtClass ctClass, String name) throws NotFoundException, CannotCompileException {
		// A missing method makes getDeclaredMethod throw NotFoundException. That exception leaves
		// process, so methods after it in the sequence are not patched.
		CtMethod method = ctClass.getDeclaredMethod(name);
		method.instrument(new ExprEditor() {

			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if ("checkState".equals(m.getMethodName())) {
					// MonitorUtil resolves through the util package imported in process.
					m.replace(
							"if (!MonitorUtil.isActive(\"myfaces-flows\")) {" +
							"  $_ = $proceed($$);" +
							"}");
				}
			}
		});
	}
}
