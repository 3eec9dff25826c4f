package org.zeroturnaround.jrebel.zk.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Rewrites the class so its declared get method always misses; javassist throws NotFoundException
 * if none exists.
 */
public class ConcurrentCacheCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
		// Make every cache lookup miss so reloaded values are always fetched fresh
		CtMethod getMethod = ctClass.getDeclaredMethod("get");
		// The original body never runs, so callers always receive null.
		getMethod.insertBefore("return null;");
	}

}
