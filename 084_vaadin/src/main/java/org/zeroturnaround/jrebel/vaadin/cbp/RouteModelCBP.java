/*
 * Makes Vaadin's RouteModel implement JrRouteModel, whose jrClear discards all routes by replacing
 * the root segment.
 */
package org.zeroturnaround.jrebel.vaadin.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.vaadin.JrRouteModel;

/*
 * Clears the routes by resetting the RouteModel root
 */
public class RouteModelCBP extends CacheAwareJavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// The import lets the generated source name RouteSegment unqualified; the target class
		// must declare a root field for jrClear to compile.
		cp.importPackage("com.vaadin.flow.router.internal.RouteSegment");

		ctClass.addInterface(cp.get(JrRouteModel.class.getName()));
		ctClass.addMethod(CtNewMethod.make(
			"public void jrClear() {"
				+ "  this.root = RouteSegment.createRoot();"
				+ "}",
			ctClass
		));
	}
}
