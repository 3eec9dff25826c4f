/*
 * Makes a WebSphere WAR file class implement RebelModuleFile by adding an invalidate method that
 * drops its cached descriptor data. process first adds a static logger field and then picks the
 * delegate from what the class declares: with an annotationsDetector field, invalidate calls
 * invalidateWebDescriptor, and otherwise, with a clearCachedDescriptors method, it calls that. If
 * the class has neither, only the logger is added and the interface is not implemented.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WARFileImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal");
    cp.importPackage("org.zeroturnaround.javarebel"); //Logger, LoggerFactory

    ctClass.addField(CtField.make("private static final Logger log = LoggerFactory.getLogger(\"WebSphere\");", ctClass));
    // The field check comes first, so a class that has both the field and clearCachedDescriptors
    // gets the invalidateWebDescriptor version.
    if (JavassistUtil.hasDeclaredField(ctClass, "annotationsDetector")) {
      implementRebelModuleFile(cp, ctClass);
    } else if (JavassistUtil.hasDeclaredMethod(ctClass, "clearCachedDescriptors")) {
      ctClass.addMethod(CtMethod.make("public void invalidate() {" +
          		                            "  this.clearCachedDescriptors();" +
          		                            "}", ctClass));
      ctClass.addInterface(cp.get(RebelModuleFile.class.getName()));
    }
  }

  private void implementRebelModuleFile(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addMethod(CtMethod.make("public void invalidate() {" +
                                        "  this.invalidateWebDescriptor();" +
                                        "}", ctClass));

    ctClass.addInterface(cp.get(RebelModuleFile.class.getName()));
  }

}
