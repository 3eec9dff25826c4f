/*
 * Registers with ReinitClassReloadListener each class that declares a field named
 * $defaultDatabindingWhiteList. The bytecode is left unchanged, and classes without that field are
 * ignored.
 */
package org.zeroturnaround.jrebel.grails4.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.servlet.util.ReinitClassReloadListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DomainClassCBP extends CacheAwareJavassistClassBytecodeProcessor {

	private static final String WHITE_LIST_FIELD_NAME = "$defaultDatabindingWhiteList";

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		try {
			ctClass.getDeclaredField(WHITE_LIST_FIELD_NAME);
			ReinitClassReloadListener.addClass(ctClass.getName());
		} catch (NotFoundException ignored) {
		}
	}

	@Override
	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		// With caching set to NEVER, process runs on each load, so the registration side effect is
		// not skipped.
		return CachingPolicy.NEVER;
	}

}
