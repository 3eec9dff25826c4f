/*
 * Adds to a services plugin class an onChange(Map) method that passes the change event, with the
 * application and plugin manager, to Grails4Reloader.handleServiceOnChange. Nothing is added if
 * the class already declares onChange.
 */
package org.zeroturnaround.jrebel.grails4.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.grails4.Grails4Reloader;

public class ServicesGrailsPluginCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.util");
		// An existing onChange is left as it is, since adding a second one would raise a Javassist
		// duplicate-member error.
		if (JavassistUtil.hasDeclaredMethod(ctClass, "onChange")) {
			return;
		}
		StringBuilder method = new StringBuilder();
		method.append("public void onChange(Map event) {");
		method.append("  " + Grails4Reloader.class.getName() + ".handleServiceOnChange(getGrailsApplication(), getManager(), event);}");
		ctClass.addMethod(CtNewMethod.make(method.toString(), ctClass));
	}

}
