/*
 * Adds an unscan method to the class-info cache that forgets one class. The name is first passed
 * through the cache's own internName, so the removals use the same key form the collections were
 * filled with. It is then removed from four internal collections, and a name that is absent leaves
 * them unchanged.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was.ecs;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassInfoCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtMethod.make(
        "public void unscan(String className) {" +
        "  className = internName(className);" +
        "  visitedClassInfoNames.remove(className);" +
        "  annotatedClassInfos.remove(className);" +
        "  classInfos.remove(className);" +
        "  javaClassInfos.remove(className);" +
        "}", ctClass));
  }

}
