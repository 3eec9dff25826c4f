/*
 * Turns a decorator manager class into a JrResettable and a JrDecoratorsManager by adding reset
 * and jrClearDecoratorsFor methods compiled from source strings. Which bodies are added depends on
 * the class's shape: a declared clear method selects one variant, otherwise a declared manager
 * field selects a second, and otherwise a minimal third is used. Package imports are registered on
 * the ClassPool first so the source strings can use short names such as Decorator, Bean and
 * Iterator. Each variant removes the changed bean from whatever decorator bookkeeping that class
 * layout exposes.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.openwebbeans.was.JrDecoratorsManager;

public class DecoratorsManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrResettable.class.getName()));
    
    // Given a class name, importPackage imports that single class, so the added code can write
    // JrAbstractOwbBean unqualified.
    cp.importPackage(JrAbstractOwbBean.class.getName());
    cp.importPackage("org.apache.webbeans.util");
    cp.importPackage("org.apache.webbeans.component");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrDecoratorsManager.class.getName()));
    
    if (isOwb12(ctClass)) {
      // Imports the packages of the types in addDecorator's signature; unlike the other branches,
      // this one does not import javax.enterprise.inject.spi.
      JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("addDecorator"));
      patchOwb12plus(ctClass);
    }
    else if (hasManagerField(ctClass)) {
      cp.importPackage("javax.enterprise.inject.spi");
      patchOwbAfter110(ctClass);
    }
    else {
      cp.importPackage("javax.enterprise.inject.spi");
      patchOwbBefore110(ctClass);
    }
  }

  /**
   * reset delegates to the class's own clear. jrClearDecoratorsFor removes a changed Decorator
   * from getDecorators() and enabledDecorators. For a bean that is not a Decorator but whose class
   * is a registered custom decorator class, it removes that class from additionalDecoratorClasses.
   */
  private void patchOwb12plus(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public void reset() {" +
        "  clear();" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrClearDecoratorsFor(JrAbstractOwbBean changedBean) {" +
        "  if (changedBean instanceof Decorator) {" +
        "    getDecorators().remove((Decorator) changedBean);" +
        "    enabledDecorators.remove(changedBean.getBeanClass());" +
        "  }" +
        "  else if (containsCustomDecoratorClass(changedBean.getBeanClass())) {" +
        "    additionalDecoratorClasses.remove(changedBean.getBeanClass());" +
        "  }" +
        "}", ctClass));
  }
  
  /**
   * reset empties only enabledDecorators. Besides removing a changed Decorator from manager's
   * decorators and from enabledDecorators, jrClearDecoratorsFor walks every bean of manager and
   * clears the decorator stack of each AbstractInjectionTargetBean that contains it, so no such
   * bean keeps a stack holding the old decorator.
   */
  private void patchOwbAfter110(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public void reset() {" +
        "  enabledDecorators.clear();" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrClearDecoratorsFor(JrAbstractOwbBean changedBean) {" +
        "  if (changedBean instanceof Decorator) {" +
        "    manager.getDecorators().remove((Decorator) changedBean);" +
        "    enabledDecorators.remove(changedBean.getBeanClass());" +
        "    for (Iterator it = manager.getBeans().iterator();it.hasNext();){" +
        "      Bean bean = (Bean) it.next();" +
        "      if (bean instanceof AbstractInjectionTargetBean) {" +
        "        AbstractInjectionTargetBean targetBean = (AbstractInjectionTargetBean) bean;" +
        "        if (targetBean.getDecoratorStack().contains((Decorator) changedBean)) {" +
        "          LoggerFactory.getLogger(\"" + "OpenWebBeans" + "\").trace(\"Clearing decorator stack for: \" + targetBean.toString());" +
        "          targetBean.getDecoratorStack().clear();" +
        "        }" +
        "      }" +
        "    }" +        
        "  }" +
        "}", ctClass));
    
  }
  
  /**
   * Only enabledDecorators is touched, and beans that are not Decorators are ignored.
   */
  private void patchOwbBefore110(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public void reset() {" +
        "  enabledDecorators.clear();" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrClearDecoratorsFor(JrAbstractOwbBean changedBean) {" +
        "  if (changedBean instanceof Decorator) {" +
        "    enabledDecorators.remove(changedBean.getBeanClass());" +
        "  }" +
        "}", ctClass));
    
  }

  /**
   * True when the class declares a field named manager; that selects the variant that reaches the
   * bean list through this field.
   */
  public static boolean hasManagerField(CtClass ctClass) {
    return JavassistUtil.hasDeclaredField(ctClass, "manager");
  }
   
  /**
   * A declared clear method is tested before the manager field, so a class that has both gets the
   * patchOwb12plus variant.
   */
  private boolean isOwb12(CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(ctClass, "clear");
  }

}
