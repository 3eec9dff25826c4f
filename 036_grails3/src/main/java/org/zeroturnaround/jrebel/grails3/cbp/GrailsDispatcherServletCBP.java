/*
 * Patches GrailsDispatcherServlet so that each request first runs the pending reload callbacks.
 * Every constructor stores the Grails3Reloader singleton in an added field. An added doService
 * override calls its beforeDispatch and then the superclass doService.
 */
package org.zeroturnaround.jrebel.grails3.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GrailsDispatcherServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.servlet.http");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.grails3");

    ctClass.addField(CtField.make("private Grails3Reloader _reloader = null;", ctClass));
    ctClass.addField(CtField.make("private Logger JR_LOG = LoggerFactory.getLogger(\"Grails3\");", ctClass));

    CtConstructor[] constructors = ctClass.getConstructors();

    for (int i = 0; i < constructors.length; i++) {
      // insertBeforeBody places the assignment after the super or this call, so the field is set
      // before the rest of the constructor body runs.
      constructors[i].insertBeforeBody("{" +
          "  _reloader = org.zeroturnaround.jrebel.grails3.Grails3Reloader.getInstance();" +
          "}");
    }

    // If _reloader is still null, the request is served without reloading, and a debug message is
    // logged instead of failing.
    ctClass.addMethod(CtNewMethod.make(
        "protected void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {" +
        "  if (_reloader != null) {" +
        "    _reloader.beforeDispatch();" +
        "  } else {" +
        "    JR_LOG.debug(\"Reloader is null in GrailsDispatcherServlet.\");" +
        "  }" +
        "  super.doService(request, response);" +
        "}", ctClass));
  }
}
