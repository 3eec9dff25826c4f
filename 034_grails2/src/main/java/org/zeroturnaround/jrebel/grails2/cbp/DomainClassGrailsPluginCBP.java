/*
 * Makes the plugin class implement JrGrailsPlugin. It adds hasInterestInClassChange, which returns
 * true only for classes the GrailsApplication treats as domain artefacts, so callers can ask
 * whether a changed class concerns this plugin. A JR_LOG logger field is added as well. The
 * commons and logging packages are imported first so the injected source resolves
 * GrailsApplication, DomainClassArtefactHandler, Logger and LoggerFactory by short name.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.JrGrailsPlugin;

public class DomainClassGrailsPluginCBP extends CacheAwareJavassistClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.codehaus.groovy.grails.commons");
      cp.importPackage("org.zeroturnaround.javarebel");
      
      ctClass.addField(CtField.make("private Logger JR_LOG = LoggerFactory.getLogger(\"Grails2\");", ctClass));
      ctClass.addInterface(cp.get(JrGrailsPlugin.class.getName()));
      
      // add hasInterestInClassChange method, true for domain classes
      ctClass.addMethod(CtNewMethod.make("" +
         "public boolean hasInterestInClassChange(GrailsApplication application, Class clazz) {" +
         "  return application.isArtefactOfType(DomainClassArtefactHandler.TYPE, clazz);" +
         "}", ctClass));
   }
}
