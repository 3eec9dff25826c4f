/*
 * Makes Vaadin's older RouteRegistry implement JrRouteRegistry, adding a jrReinitialize that logs,
 * empties its route holders and returns the previously registered target classes.
 */
package org.zeroturnaround.jrebel.vaadin.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.vaadin.JrRouteRegistry;
import org.zeroturnaround.jrebel.vaadin.VaadinPlugin;

/**
 * Clears the routes held by RouteRegistry
 */
public class RouteRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These packages let the generated source resolve the simple names Set, Map, Collections,
		// Logger, LoggerFactory and MiscUtil.
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"" + VaadinPlugin.PRODUCT_PREFIX + "\");", ctClass));

		ctClass.addInterface(cp.get(JrRouteRegistry.class.getName()));
		// Returns an empty set when no target routes were set; otherwise the keys are read before
		// both holders are nulled, and they stay available because the map itself is not cleared.
		ctClass.addMethod(CtNewMethod.make(
		  "public Set jrReinitialize() {"
		    + "  jrLogger.info(\"Clearing route info on {}\", MiscUtil.identityToString(this));"
		    + "  if (targetRoutes.get() == null) {"
		    + "    return Collections.EMPTY_SET;"
		    + "  }"
		    + "  Set result = ((Map)targetRoutes.get()).keySet();"
		    + "  routes.set(null);"
		    + "  targetRoutes.set(null);"
		    + "  return result;"
		    + "}",
		  ctClass
		));
	}
}
