/*
 * Gives a controllers plugin class a static watchedResources list of controller Groovy file
 * patterns and an onChange(Map) method. The method forwards the change event, with the application
 * and plugin manager, to Grails4Reloader.handleControllerOnChange. Nothing is added if the class
 * already declares either member.
 */
package org.zeroturnaround.jrebel.grails4.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.grails4.Grails4Reloader;

public class ControllersGrailsPluginCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.util");
		// Skipping when either member exists keeps existing change handling and avoids a Javassist
		// duplicate-member error.
		if (JavassistUtil.hasDeclaredField(ctClass, "watchedResources") || JavassistUtil.hasDeclaredMethod(ctClass, "onChange")) {
			return;
		}
		StringBuilder field = new StringBuilder();
		field.append("public static List watchedResources = Arrays.asList(");
		field.append("  new String[]{");
		field.append("    \"file:./grails-app/controllers/**/*Controller.groovy\", ");
		// The patterns are relative to the working directory and cover the application's own
		// controllers and those under each directory in plugins.
		field.append("    \"file:./plugins/*/grails-app/controllers/**/*Controller.groovy\"");
		field.append("  });");
		ctClass.addField(CtField.make(field.toString(), ctClass));
		StringBuilder method = new StringBuilder();
		method.append("public void onChange(Map event) {");
		method.append("  " + Grails4Reloader.class.getName() + ".handleControllerOnChange(getGrailsApplication(), getManager(), event);}");
		ctClass.addMethod(CtNewMethod.make(method.toString(), ctClass));
	}

}
