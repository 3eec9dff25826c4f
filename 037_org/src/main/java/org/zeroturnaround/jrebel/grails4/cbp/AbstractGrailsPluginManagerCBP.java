/*
 * Rewrites the Grails plugin manager's informOfClassChange(File, Class) as the class loads, so
 * that class-change notices go to Grails4Reloader. The original body stays callable as
 * jrInformOfClassChange, and the class is marked with the JrGrailsPluginManager interface. A
 * JR_LOG logger field named Grails4 is also added for use by injected code.
 */
package org.zeroturnaround.jrebel.grails4.cbp;

import grails.plugins.JrGrailsPluginManager;

import java.io.File;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails4.Grails4Reloader;

public class AbstractGrailsPluginManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		CtField logger = CtField.make("private Logger JR_LOG = LoggerFactory.getLogger(\"Grails4\");", ctClass);
		ctClass.addField(logger);
		CtClass[] parameters = {
			cp.get(File.class.getName()),
			cp.get(Class.class.getName())
		};
		CtMethod informOfClassChange = ctClass.getDeclaredMethod("informOfClassChange", parameters);
		// The copy is taken before the body is replaced below, so jrInformOfClassChange keeps the
		// original logic; doing the two steps in the other order would copy the redirect instead.
		ctClass.addMethod(CtNewMethod.copy(informOfClassChange, "jrInformOfClassChange", ctClass, null));
		ctClass.addInterface(cp.get(JrGrailsPluginManager.class.getName()));
		informOfClassChange.setBody("" + Grails4Reloader.class.getName() + ".informOfClassChange($1, $2);");
	}

}
