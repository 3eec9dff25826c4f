/*
 * Rewrites a jar-archive class as it loads: it makes its loader field reassignable, adds the
 * JrLoaderArchive interface, and registers each instance with JRebelArchive whenever iterator
 * runs. The added replacedClassloaders method then swaps the loader using a map of replacements.
 */
package org.zeroturnaround.jrebel.openwebbeans.xbean;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * org.apache.xbean.finder.archive.JarArchive
 */
public class JarArchiveCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source below name Map without its package.
    cp.importPackage("java.util");
    CtField loader = ctClass.getDeclaredField("loader");
    // Clearing FINAL is what allows replacedClassloaders to assign loader.
    loader.setModifiers(loader.getModifiers() & ~Modifier.FINAL);
    ctClass.addInterface(cp.get(JrLoaderArchive.class.getName()));
    ctClass.getDeclaredMethod("iterator").insertBefore(JRebelArchive.class.getName() + ".addArchive(this);");
    // Uses the current loader as the map key, so a loader with no entry stays unchanged.
    ctClass.addMethod(CtNewMethod.make(
      "public void replacedClassloaders(Map rc) {" +
      "  ClassLoader cl = (ClassLoader)rc.get(loader);" +
      "  if (cl != null) {" +
      "    loader = cl;" +
      "  }" +
      "}", ctClass));
    // Always reports the archive as not dirty.
    ctClass.addMethod(CtNewMethod.make("public boolean isDirty() {  return false;}", ctClass));
  }

}
