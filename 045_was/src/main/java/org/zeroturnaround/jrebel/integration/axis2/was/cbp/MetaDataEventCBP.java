/*
 * Makes the target class implement JrMetaDataEvent and adds jrGetModuleFile, which returns the
 * module file of the event's deployed object as a plain Object, so code outside can reach it
 * through the interface.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrMetaDataEvent;

public class MetaDataEventCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		ctClass.addInterface(classPool.get(JrMetaDataEvent.class.getName()));

		// The body is compiled against getDeployedObject, which must resolve on the instrumented
		// class for compilation to succeed.
		ctClass.addMethod(CtNewMethod.make(
			"public Object jrGetModuleFile() { " +
			"  return getDeployedObject().getModuleFile();" +
			"}",
			ctClass));
	}

}
