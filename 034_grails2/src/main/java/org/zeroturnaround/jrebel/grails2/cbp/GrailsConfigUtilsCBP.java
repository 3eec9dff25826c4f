/*
 * Inserts a call to Grails2Reloader.initReloader at the start of configureWebApplicationContext,
 * passing that method's first argument. This sets up the reloader before the web application
 * context is configured. A JR_LOG logger field is also added. If this class does not declare the
 * method, the NotFoundException is swallowed and the class gains only the field.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.Grails2Reloader;

public class GrailsConfigUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.springframework.web.context");
      cp.importPackage("javax.servlet");
      cp.importPackage("java.util");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.jrebel.grails2");
      
      ctClass.addField(CtField.make(
            "private Logger JR_LOG = LoggerFactory.getLogger(\"Grails2\");", ctClass));
      
      try {
         CtMethod configureMethod = ctClass.getDeclaredMethod("configureWebApplicationContext");
         
         // add hook into configure method
         configureMethod.insertBefore("{" + 
               Grails2Reloader.class.getName() + ".initReloader($1);" + 
            "}");
         
      } catch (NotFoundException e) {
         // method not present, nothing to hook
      }
  
   }
}
