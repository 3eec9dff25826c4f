/*
 * Rewrites the Grails plugin manager class as it loads so that it works with the JRebel grails2
 * integration. It adds a logger field and implements JrPluginManager, whose
 * getJrGrailsApplication() returns the application field only when that field is a
 * JrGrailsApplication, and null otherwise. Each declared constructor ends by registering this
 * manager, together with its application, with Grails2Util as a class-reload listener. Inside
 * informOfClassChange(File, Class), calls to setCurrentReloadError are removed, and every
 * hasInterestInChange result is routed through Grails2Util.hasInterestIn.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.JrPluginManager;
import org.zeroturnaround.jrebel.grails2.util.Grails2Util;

public class AbstractGrailsPluginManagerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // Package imports let the Javassist source strings below use simple class names, as the Logger
    // field declaration does.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.grails2");
    
    ctClass.addField(CtField.make("private Logger JR_LOG = LoggerFactory.getLogger(\"Grails2\");", ctClass));
    ctClass.addInterface(cp.get(JrPluginManager.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public org.zeroturnaround.jrebel.grails2.JrGrailsApplication getJrGrailsApplication() {" +
        "  if (application instanceof org.zeroturnaround.jrebel.grails2.JrGrailsApplication) {" +
        "    return (org.zeroturnaround.jrebel.grails2.JrGrailsApplication) application;" +
        "  }" +
        "  return null; }", ctClass));
    
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // insertAfter code runs when the constructor returns normally, so registration sees the
      // application value that the constructor has left in place.
      ctConstructors[i].insertAfter("{" + Grails2Util.class.getName() + ".registerClassReloadEventListener(application, this); }");
    }
    
    ctClass.getDeclaredMethod("informOfClassChange", new CtClass[]{cp.get("java.io.File"), cp.get("java.lang.Class")}).instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("setCurrentReloadError".equals(m.getMethodName()) || "setCurrentReloadError".equals(m.getMethodName())) {
          m.replace("{}");
        }
      }
    });
    
    ctClass.getDeclaredMethod("informOfClassChange", new CtClass[]{cp.get("java.io.File"), cp.get("java.lang.Class")})
        .instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if ("hasInterestInChange".equals(m.getMethodName())) {
              // $proceed($$) makes the original call with its own arguments, $0 is the object the
              // call is made on, $1 is its first argument, and cls is taken from
              // informOfClassChange; $_ makes Grails2Util's answer the value of the call.
              m.replace("{  " +
                  "$_ =  " + Grails2Util.class.getName() + ".hasInterestIn($proceed($$), application, $0, cls, $1); " +
                  "}"
                  );
            }
          }
        });
  }

  
}
