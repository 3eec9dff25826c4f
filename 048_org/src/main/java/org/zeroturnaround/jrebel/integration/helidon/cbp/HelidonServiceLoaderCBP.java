/*
 * Prepends a version-report call to each method named create that the processed class declares
 * itself, passing "helidon" and the class.
 */
package org.zeroturnaround.jrebel.integration.helidon.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HelidonServiceLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel.util");
		for (CtMethod method : ctClass.getDeclaredMethods("create")) {
			// The class literal is spliced in from ctClass.getName(), and VersionStats resolves
			// unqualified only through the package imported above.
			method.insertBefore("VersionStats.reportAnyManifestVersion(\"helidon\", "+ctClass.getName()+".class);");
		}
	}
}
