/*
 * Injects a check at the start of doFilterInternal. When the filter's application is a
 * JrGrailsApplication with a reloader, beforeDispatch is called on that reloader before the
 * original filtering runs. A JR_LOG logger field and a _reloader field starting at null are added
 * as well.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UrlMappingsFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.jrebel.grails2");
		
		ctClass.addField(CtField.make("private Logger JR_LOG = LoggerFactory.getLogger(\"Grails2\");", ctClass));
		ctClass.addField(CtField.make("private Grails2Reloader _reloader = null;", ctClass));

		// With any other application type, or a null reloader, nothing is called and the request
		// is filtered exactly as before.
		ctClass.getDeclaredMethod("doFilterInternal").insertBefore("{ " +
				" if (application instanceof JrGrailsApplication) { " +
				"   JrGrailsApplication jrGrailsApplication = (JrGrailsApplication)application; " +
				"   if (jrGrailsApplication.getReloader() != null) { " +
				"       jrGrailsApplication.getReloader().beforeDispatch(); " +
				"     } " +
				"   } " +
		" };");

	}
}
