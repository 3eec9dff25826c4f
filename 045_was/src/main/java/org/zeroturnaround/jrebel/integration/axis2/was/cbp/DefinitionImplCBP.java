/*
 * Makes the target class implement JrDefinitionImpl by adding a private boolean jrCached, which
 * starts false, together with the setter jrSetCached and the getter jrIsCached. Code holding the
 * interface can then mark and query whether an instance is cached.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrDefinitionImpl;

public class DefinitionImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		ctClass.addInterface(cp.getCtClass(JrDefinitionImpl.class.getName()));

		// The field is added before the two methods because Javassist compiles their bodies
		// against it right away.
		ctClass.addField(CtField.make("private boolean jrCached = false;", ctClass));
		ctClass.addMethod(CtNewMethod.make(
			"public void jrSetCached(boolean cached) { " +
			" jrCached = cached;" +
			"}",
			ctClass));
		ctClass.addMethod(CtNewMethod.make(
			"public boolean jrIsCached() { " +
			" return jrCached;" +
			"}",
			ctClass));
	}

}
