package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.bytecode.Bytecode;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds a public constructor taking a {@link Nop} that runs none of the class's code: it calls
 * the superclass's Nop constructor (so the superclass must be processed too), or Object's
 * constructor. Throws DuplicateMemberException where the class has it already.
 */
public class NopConstructorCBP extends JavassistClassBytecodeProcessor {

  private static final NopConstructorCBP instance = new NopConstructorCBP();

  private static final String NOP_DESC = "(L" + Nop.class.getName().replace('.', '/') + ";)V";

  public static NopConstructorCBP getInstance() {
    return instance;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (ctClass.isInterface()) {
      return;
    }
    String superName = ctClass.getClassFile().getSuperclass();
    Bytecode code = new Bytecode(ctClass.getClassFile().getConstPool(), 2, 2);
    code.addAload(0);
    if ("java.lang.Object".equals(superName)) {
      code.addInvokespecial(superName, "<init>", "()V");
    } else {
      code.addAload(1);
      code.addInvokespecial(superName, "<init>", NOP_DESC);
    }
    code.addReturn(null);
    CtConstructor c = new CtConstructor(new CtClass[] { cp.get(Nop.class.getName()) }, ctClass);
    c.getMethodInfo().setCodeAttribute(code.toCodeAttribute());
    c.setModifiers(Modifier.PUBLIC);
    ctClass.addConstructor(c);
  }
}
