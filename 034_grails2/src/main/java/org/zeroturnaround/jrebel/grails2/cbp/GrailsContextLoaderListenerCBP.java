/*
 * Hooks the start of initWebApplicationContext so that Grails2Reloader.initReloader receives the
 * method's first argument before the original initialization runs. A JR_LOG logger field is added
 * too. When the method is missing, the NotFoundException is ignored and only the field is added,
 * so loading the class never fails over the missing hook.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.Grails2Reloader;

public class GrailsContextLoaderListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.springframework.web.context");
      cp.importPackage("javax.servlet");
      cp.importPackage("java.util");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.jrebel.grails2");
      
      ctClass.addField(CtField.make(
            "private Logger JR_LOG = LoggerFactory.getLogger(\"Grails2\");", ctClass));
      
      try {
         CtMethod initMethod = ctClass.getDeclaredMethod("initWebApplicationContext");
         
         // add hook into initWebApplicationContext(ServletContext servletContext) method
         initMethod.insertBefore("{" + 
               Grails2Reloader.class.getName() + ".initReloader($1);" + 
            ("}"));
         
      } catch (NotFoundException e) {
         // method not present, nothing to hook
      }
  
   }
}
