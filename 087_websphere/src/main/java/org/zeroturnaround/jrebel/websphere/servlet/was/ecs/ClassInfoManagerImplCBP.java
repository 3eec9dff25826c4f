/*
 * Adds unscan to the class-info manager so that cached scan results for one class can be dropped
 * during an EJB reload. The method acts only while EJBReloader reports a reload, and only for
 * classes that hasVisited confirms. It then clears the class from the class-info cache and from
 * each annotation-info bucket. The two cache classes get empty unscan methods in the pool so that
 * the injected source compiles against them.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was.ecs;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassInfoManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.ecs.internal.info.impl");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");

    // Classes without a classInfoCache field are left without an unscan method.
    if (JavassistUtil.hasDeclaredField(ctClass, "classInfoCache")) {
      stub(cp, "com.ibm.ws.ecs.internal.info.impl.ClassInfoCache");
      stub(cp, "com.ibm.ws.ecs.internal.info.impl.AnnotationInfoCacheBucket");

      ctClass.addMethod(CtMethod.make(
                                          "public void unscan(String className) {" +
                                          "  if (!EJBReloader.isReloading()) return;" +
                                          "  if (!hasVisited(className)) return;" +

                                          "  classInfoCache.unscan(className);" +
                                          "  for (Iterator it = annotationInfoCache.getAnnotationInfos().values().iterator(); it.hasNext();) {" +
                                          "    ((AnnotationInfoCacheBucket) it.next()).unscan(className);" +
                                          "  }" +
                                          "}", ctClass));
    }
  }

  /**
   * Adds an empty unscan to the named class as this pool holds it, so the injected calls have a
   * method to resolve to.
   */
  private void stub(ClassPool cp, String name) throws CannotCompileException, NotFoundException {
    CtClass ctClass = cp.get(name);
    ctClass.addMethod(CtMethod.make("public void unscan(String className) { }", ctClass));
  }
}
