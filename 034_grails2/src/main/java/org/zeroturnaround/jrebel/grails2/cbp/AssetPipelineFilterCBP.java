/*
 * Rewrites a filter class with Javassist: if it declares warDeployed, init ends by setting it to
 * FALSE; otherwise the whole body of doFilter is replaced.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AssetPipelineFilterCBP extends JavassistClassBytecodeProcessor{
	@Override
	public void process(ClassPool classPool, ClassLoader cl, CtClass ctClass) throws Exception {
		classPool.importPackage("org.zeroturnaround.javarebel");

		try {
			// Used only as a probe: a missing field throws NotFoundException, which selects the
			// doFilter branch.
			ctClass.getDeclaredField("warDeployed");
			CtMethod method = ctClass.getDeclaredMethod("init");
			String body =  
				"{" +
				"  warDeployed = Boolean.FALSE;" +
				"}";
			// The assignment runs after init's own code on a normal return.
			method.insertAfter(body);
		} catch (NotFoundException e) {
			// Without the warDeployed field the filter simply passes the request on
			CtMethod method = ctClass.getDeclaredMethod("doFilter");
			// $3 is doFilter's third parameter, called with the first two.
			String body =  
				"{" +
				"   $3.doFilter($1, $2);" +
				"}";
			method.setBody(body);
		}
	}
}
