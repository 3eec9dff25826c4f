/*
 * Makes the dispatcher servlet implement JrGrailsDispatcherServlet and ties it to Grails2Reloader
 * at three points. Constructors register the servlet. setApplication initializes a
 * JrGrailsApplication with the reloader instance. initFrameworkServlet runs inside a monitor
 * section keyed by RELOAD_BLOCK_KEY. getJrApplication returns the application field only when it
 * is a JrGrailsApplication, and null otherwise.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.Grails2Reloader;
import org.zeroturnaround.jrebel.grails2.JrGrailsDispatcherServlet;
import org.zeroturnaround.jrebel.grails2.util.Grails2Util;

public class GrailsDispatcherServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
			throws Exception {

		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.zeroturnaround.jrebel.grails2");

		ctClass.addInterface(cp.get(JrGrailsDispatcherServlet.class.getName()));

		// insertBeforeBody places the call after the super or this constructor call, so the
		// servlet passed as this already has its superclass part initialized.
		CtConstructor constructors[] = ctClass.getConstructors();
		for (int i = 0; i < constructors.length; i++) {
			constructors[i].insertBeforeBody("{"
					+ Grails2Reloader.class.getName()
					+ ".initDispatcherServlet(this);" + "}");
		}

		// Add method to access grails application
		ctClass.addMethod(CtNewMethod.make("" +
                    "public JrGrailsApplication getJrApplication() { " +
                    " if (application instanceof JrGrailsApplication) { " +
                    "  return (JrGrailsApplication) application; " +
                    " } " +
                    " return null;" +
                    "}"
                    , ctClass));

		// hook into setApplication method
		CtMethod setApplicationMethod = ctClass
				.getDeclaredMethod("setApplication");
		// The instanceof check keeps other GrailsApplication implementations away from
		// initGrailsApplication; the original setApplication body still runs afterwards in both
		// cases.
		setApplicationMethod.insertBefore("{ " + 
                 "  if ($1 instanceof JrGrailsApplication) {  "
				+ Grails2Util.class.getName()
				+ ".initGrailsApplication($1, " + "" + Grails2Reloader.class.getName()
				+ ".getInstance());  " +
                 "}}");

		// wrap initFrameworkServlet method
		CtMethod initMethod = ctClass.getDeclaredMethod("initFrameworkServlet");
		// The original body is copied to __initFrameworkServlet before setBody replaces it, so the
		// wrapper can still call it. Doing it the other way round would copy the wrapper and make
		// it call itself.
		ctClass.addMethod(CtNewMethod.copy(initMethod,
				"__initFrameworkServlet", ctClass, null));

		// The finally block pairs MonitorUtil.exit with enter even when initialization throws, so
		// the RELOAD_BLOCK_KEY section is not left open.
		initMethod.setBody("{  " + "try {" + "    MonitorUtil.enter("
				+ Grails2Reloader.class.getName() + ".RELOAD_BLOCK_KEY);"
				+ "    __initFrameworkServlet();" + "  } finally {" + "    MonitorUtil.exit("
				+ Grails2Reloader.class.getName() + ".RELOAD_BLOCK_KEY );"
				+ "  }" + "}");

	}
}
