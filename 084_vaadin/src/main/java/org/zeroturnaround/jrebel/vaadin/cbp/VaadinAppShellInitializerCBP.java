package org.zeroturnaround.jrebel.vaadin.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.vaadin.VaadinUtil;

/**
 * Keeps the AppShellConfigurator interface itself out of the classes that VaadinAppShellInitializer
 * looks for the application shell in, so only its implementations count.
 */
public class VaadinAppShellInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// $1 is the set of classes handed to init; the filtered copy takes its place.
		ctClass.getDeclaredMethod("init").insertBefore(
			"if ($1 != null) {"
				+ "  $1 = " + VaadinUtil.class.getName() + ".filterAppShellConfigurator($1);"
				+ "}"
		);
	}
}
