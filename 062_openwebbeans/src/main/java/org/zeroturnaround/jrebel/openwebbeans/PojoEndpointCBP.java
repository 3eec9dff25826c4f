/*
 * Rewrites each declared constructor of the processed class that calls a superclass constructor.
 * Every createInstance call inside such a constructor keeps its result, and when the call's target
 * is a JrInjectionProcessor, that target is handed to OpenEjbReloader for registration.
 */
package org.zeroturnaround.jrebel.openwebbeans;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JrInjectionProcessor;
import org.zeroturnaround.jrebel.openwebbeans.openejb.OpenEjbReloader;

public class PojoEndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		CtConstructor[] constructors = ctClass.getDeclaredConstructors();
		for (CtConstructor c : constructors) {
			if (c.callsSuper()) {
				c.instrument(new ExprEditor() {
					@Override
					public void edit(MethodCall m) throws CannotCompileException {
						if (m.getMethodName().equals("createInstance")) {
							// $_ keeps the original call's result, so the constructor sees an
							// unchanged value; $0 is the call's target, and the instanceof check
							// limits registration to processor instances.
							m.replace("$_ = $proceed($$);"
									+"if ($0 instanceof " + JrInjectionProcessor.class.getName() + ") {  "
									+ OpenEjbReloader.class.getName() + ".registerInjectionProcessorForCxf((" + JrInjectionProcessor.class.getName() + ")$0);}");
						}
					}
				});

			}
		}
	}

}
