/*
 * Appends, to the end of the processed class's leaf constructors, a call that reports the package
 * implementation version under the key "axon" for that class.
 */
package org.zeroturnaround.jrebel.axon.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AxonVersionMetricsCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    	cp.importPackage("org.zeroturnaround.javarebel.util");
    	
    	// The class name is spliced into the source as a class literal. For a processed class
    	// named a.b.C the injected call passes a.b.C.class.
    	CBPs.process(cp, ctClass).insertAfterLeafCtors(
    		"{"
    		    + "  VersionStats.reportPackageImplVersion(\"axon\", " + ctClass.getName() + ".class);"
    		+ "}"
    	);
	}

}
