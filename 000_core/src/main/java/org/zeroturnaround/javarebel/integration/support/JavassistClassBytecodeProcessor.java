package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * A class processor that edits the loading class through javassist. The class pool sees the
 * loading class loader, the agent's own classes and the JDK, so inserted code can name all three.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  private boolean duplicatePatchingProtection;

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /**
   * Marks each class this processor patches, so a class already patched (its bytes handed in a
   * second time) is left as it is.
   */
  public JavassistClassBytecodeProcessor withDuplicatePatchingProtection() {
    duplicatePatchingProtection = true;
    return this;
  }

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    return process(createClassPool(cl), cl, classname, bytecode);
  }

  /** Processes the class with the given pool, which sees the loading class loader. */
  final byte[] process(ClassPool cp, ClassLoader cl, String classname, byte[] bytecode) {
    try {
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      if (duplicatePatchingProtection) {
        String marker = "__jr_patched_" + getClass().getName().replace('.', '_').replace('$', '_');
        if (JavassistUtil.hasDeclaredField(ctClass, marker))
          return bytecode;
        ctClass.addField(CtField.make("private static final boolean " + marker + " = true;", ctClass));
      }
      process(cp, cl, ctClass);
      return ctClass.isModified() ? ctClass.toBytecode() : bytecode;
    }
    catch (Throwable e) {
      LoggerFactory.getInstance().error("Class processor {} failed on {}", getClass().getName(), classname, e);
      return bytecode;
    }
  }

  static ClassPool createClassPool(ClassLoader cl) {
    ClassPool cp = new ClassPool();
    cp.childFirstLookup = true;
    if (cl != null)
      cp.appendClassPath(new LoaderClassPath(cl));
    cp.appendClassPath(new LoaderClassPath(JavassistClassBytecodeProcessor.class.getClassLoader()));
    cp.appendSystemPath();
    return cp;
  }
}
