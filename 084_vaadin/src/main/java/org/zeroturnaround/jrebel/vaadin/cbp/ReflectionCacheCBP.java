package org.zeroturnaround.jrebel.vaadin.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Empties each ReflectionCache when a class is reloaded, so values computed from the old class
 * shape (and from its supertypes) are computed again.
 */
public class ReflectionCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
		ctClass.addMethod(CtNewMethod.make(
			"public int priority() {"
				+ "  return ClassEventListener.PRIORITY_DEFAULT;"
				+ "}",
			ctClass
		));
		ctClass.addMethod(CtNewMethod.make(
			"public void onClassEvent(int eventType, Class klass) {"
				+ "  clear();"
				+ "}",
			ctClass
		));

		// Registered weakly from constructors that call super, so each cache registers once and
		// the reloader does not keep it alive.
		CBPs.process(cp, ctClass).insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));");
	}
}
