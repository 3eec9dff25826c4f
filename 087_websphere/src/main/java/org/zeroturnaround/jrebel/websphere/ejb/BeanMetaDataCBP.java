/*
 * Rewrites a loaded class's bytecode with Javassist so it implements RebelApplicationHolder and
 * JrBeanMetaData. process first imports packages into the class pool so the Java source strings
 * compiled later can use short names. It then adds the application holder, picking one of two
 * variants by whether DeployedModule is in the pool. Finally it adds the reconfigure flag, class
 * collection and interceptor injection target backup methods. The generated source refers to
 * fields of the processed class, so each referenced field must exist there or compilation throws
 * CannotCompileException.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;
import org.zeroturnaround.jrebel.websphere.common.RebelStartupContext;

public class BeanMetaDataCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports must come before any make call, because Javassist resolves short names such as
    // Collection, Arrays and HashSet in the source strings through them.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");

    // The holder step imports the common package itself, which gives the later source the short
    // name RebelApplication.
    implementRebelApplicationHolder(cp, ctClass);
    implementJrBeanMetaData(cp, ctClass);
  }

  private void implementJrBeanMetaData(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(JrBeanMetaData.class.getName()));
    ctClass.addField(CtField.make("private boolean jrNeedsReconfigure = false;", ctClass));
    // The generated source mentions ivReferenceContext only when the field exists, since compiling
    // a reference to an absent field would fail.
    boolean hasReferenceContext = JavassistUtil.hasDeclaredField(ctClass, "ivReferenceContext");

    // The setter stores the flag locally and forwards the same value to a non-null reference
    // context, cast to JrReferenceContextImpl.
    ctClass.addMethod(CtMethod.make("public void jrSetNeedsReconfigure(boolean b) {" +
        "  jrNeedsReconfigure = b;" +
        (hasReferenceContext ? 
        "  if (ivReferenceContext != null)" +
        "    ((" + JrReferenceContextImpl.class.getName() + ") ivReferenceContext).jrSetNeedsReconfigure(b);" : "") +
        "}", ctClass));

    // Returns true if either flag is set. With the local flag false and the context flag true the
    // result is true. With no context field only the local flag counts.
    ctClass.addMethod(CtMethod.make("public boolean jrNeedsReconfigure() {" +
        "  if (jrNeedsReconfigure)" +
        "    return true;" +
        (hasReferenceContext ?
        "  if (ivReferenceContext != null)" +
        "    return ((" + JrReferenceContextImpl.class.getName() + ") ivReferenceContext).jrNeedsReconfigure();" : "") +
        "  return false;" +
        "}", ctClass));

    // Only the local field's presence is checked, and that decides whether both business interface
    // arrays are added.
    String businessInterfaces = JavassistUtil.hasDeclaredField(ctClass, "ivBusinessLocalInterfaceClasses") ?
        "if (ivBusinessLocalInterfaceClasses != null) {" +
        "   classes.addAll(Arrays.asList(ivBusinessLocalInterfaceClasses));" +
        "}" +
        "if (ivBusinessRemoteInterfaceClasses != null) {" +
        "   classes.addAll(Arrays.asList(ivBusinessRemoteInterfaceClasses));" +
        "}" : "";
    
    // Passing null means no changed names are given, so the by-name bean class load below never
    // runs.
    ctClass.addMethod(CtNewMethod.make("public Collection jrGetAllClasses() {" +
        "  return jrGetAllClasses(null);" +
        "}", ctClass));
    // The HashSet collapses a class that fills several roles into one entry, and the closing
    // remove(null) drops absent roles. A bean with only a local interface yields two classes: the
    // interface and the bean.
    ctClass.addMethod(CtNewMethod.make("public Collection jrGetAllClasses(Collection changedClassNames) {" +
        "  Set classes = new HashSet();" +
        "  classes.add(localInterfaceClass);" +
        "  classes.add(remoteInterfaceClass);" +
        "  classes.add(webserviceEndpointInterfaceClass);" +
        "  classes.add(localHomeInterfaceClass);" +
        "  classes.add(homeInterfaceClass);" +
        "  classes.add(enterpriseBeanClass);" +
        // load the bean class by name if it is not loaded yet but has changed
        "  if (changedClassNames != null && enterpriseBeanClass == null && enterpriseBeanClassName != null && changedClassNames.contains(enterpriseBeanClassName)) {" +
        "    try {" +
        "      classes.add(classLoader.loadClass(enterpriseBeanClassName));" +
        "    } catch (Throwable ignored) {" +
        "    }" +
        "  }" +
        businessInterfaces +
        "  classes.remove(null);" +
        "  return classes;" +
        "}", ctClass));

    // Stays empty when IMD injection targets are not detected, so jrAfterReconfigure is then a
    // no-op.
    String afterReconfigure = "";
    if (WebsphereUtil.hasIMDInjectionTargets(cp)) {
      storeInterceptorTargets(ctClass);
      // Puts back the saved targets only when reconfiguration left them null, then clears the
      // backup so it is used once.
      afterReconfigure += "if (ivInterceptorMetaData != null && ivInterceptorMetaData.ivInterceptorInjectionTargets == null) {" +
          "  ivInterceptorMetaData.ivInterceptorInjectionTargets = jr_old_ivInterceptorInjectionTargets;" +
          "}" +
          "jr_old_ivInterceptorInjectionTargets = null;";
    }
    ctClass.addMethod(CtMethod.make("public void jrAfterReconfigure() {" +
        afterReconfigure +
        "}", ctClass));
  }

  /**
   * The store method takes Object and casts, so an argument that is not an InjectionTarget[][]
   * throws ClassCastException.
   */
  private static void storeInterceptorTargets(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private com.ibm.wsspi.injectionengine.InjectionTarget[][] jr_old_ivInterceptorInjectionTargets;", ctClass));
    ctClass.addMethod(CtMethod.make("public void jrStoreInterceptorInjectionTargets(Object targets) {" +
        "  this.jr_old_ivInterceptorInjectionTargets = (com.ibm.wsspi.injectionengine.InjectionTarget[][]) targets;" +
        "}", ctClass));

  }

  private void implementRebelApplicationHolder(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");

    ctClass.addInterface(cp.get(RebelApplicationHolder.class.getName()));

    // check through the class pool whether DeployedModule exists, without loading the DeployedModule class
    if (cp.getOrNull("com.ibm.ws.runtime.deploy.DeployedModule") == null) {
      // Used when the pool has no DeployedModule, so the application is captured in a field at
      // construction.
      implementRebelApplicationHolderWlp(cp, ctClass);
    } else {
      implementRebelApplicationHolderWas(cp, ctClass);
    }
  }

  private void implementRebelApplicationHolderWlp(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private RebelApplication __application;", ctClass));
    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor c = ctors[i];
      // only constructors that call super(), not this(...)
      if (c.callsSuper()) {
        // Only super-calling constructors get this code, so each object assigns the field once
        // even when constructors chain through this(...). The value may be null, because the call
        // is getApplicationOrNull.
        c.insertAfter("__application = " + RebelStartupContext.class.getName() + ".getApplicationOrNull();");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public RebelApplication getRebelApplication() {" +
        "  return __application;" +
        "}", ctClass));
  }

  private void implementRebelApplicationHolderWas(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("com.ibm.ws.runtime.deploy");
    // Nothing is cached here. Each call resolves the module through WebsphereUtil.getModule and
    // returns its deployed application cast to RebelApplication.
    ctClass.addMethod(CtNewMethod.make("public RebelApplication getRebelApplication() {" +
        "  DeployedModule module = (DeployedModule)" + WebsphereUtil.class.getName() + ".getModule(this);" +
        "  return (RebelApplication)module.getDeployedApplication();" +
        "}", ctClass));
  }

}
