package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Spring's application contexts (GenericApplicationContext's constructor,
 * AbstractRefreshableApplicationContext.createBeanFactory): where they create a
 * DefaultListableBeanFactory, they create a {@link JrDefaultListableBeanFactory} with the same
 * arguments (the parent factory), which knows its context.
 */
public class ApplicationContextCBP extends JavassistClassBytecodeProcessor {

  private static final String FACTORY = "org.springframework.beans.factory.support.DefaultListableBeanFactory";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    final String jr = JrDefaultListableBeanFactory.class.getName();
    ctClass.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (FACTORY.equals(e.getClassName()))
          e.replace("{ " + jr + " f = new " + jr + "($$); f.setApplicationContext(this); $_ = f; }");
      }
    });
  }
}
