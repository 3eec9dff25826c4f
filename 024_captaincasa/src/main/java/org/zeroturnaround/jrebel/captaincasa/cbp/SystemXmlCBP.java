package org.zeroturnaround.jrebel.captaincasa.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * If SystemXml declares no getLayoutBufferActive method, getDeclaredMethod throws and the
 * exception propagates out of process.
 */
public class SystemXmlCBP extends CacheAwareJavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Always report the layout buffer as inactive so changed pages are re-read
		ctClass.getDeclaredMethod("getLayoutBufferActive").setBody("return false;");
	}
}
