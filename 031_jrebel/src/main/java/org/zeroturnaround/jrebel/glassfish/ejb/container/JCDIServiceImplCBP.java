/*
 * Rewrites a container class with Javassist so that it implements JrJCDIService and can add a
 * newly created EJB descriptor to Weld's descriptor registry at run time. process imports packages
 * for the injected source and adds a lookup for the bean deployment archive that lists the bean
 * class. If neither that archive nor its children list the class, the lookup falls back to the
 * top-level archive, and it returns null only when the bundle has none. process then adds an
 * internal registration method, built from probes of the class and the pool, and a public wrapper
 * around it.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrJCDIService;

/**
 * Modifies JCDIServiceImpl so that new EJB descriptors can be registered with Weld.
 */
public class JCDIServiceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Order matters: each body is compiled against the methods already on ctClass, so the archive
   * lookup must exist before the internal method that calls it, and that method before the
   * wrapper.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as EjbDescriptor and
    // WeldBootstrap, so they must run before any CtNewMethod.make call.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.jboss.weld.bootstrap.spi.BeanDeploymentArchive");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.manager.api");
    cp.importPackage("org.jboss.weld.ejb");
    cp.importPackage("org.jboss.weld.module.ejb");
    cp.importPackage("org.glassfish.weld.ejb");
    cp.importPackage("org.jboss.weld.bootstrap");

    ctClass.addInterface(cp.get(JrJCDIService.class.getName()));

    // private BeanDeploymentArchive jrGetBDAForBeanClass(BundleDescriptor bundleDescriptor, String beanClassName) {...}
    ctClass.addMethod(CtNewMethod.make(
        "private BeanDeploymentArchive jrGetBDAForBeanClass(BundleDescriptor bundleDescriptor, String beanClassName) {" +
        "  BeanDeploymentArchive topLevelBDA = weldDeployer.getBeanDeploymentArchiveForBundle(bundleDescriptor);" +
        "  if (topLevelBDA == null) return null;" +
        "  if (topLevelBDA.getBeanClasses().contains(beanClassName)) {" +
        "    return topLevelBDA;" +
        "  }" +
        "  for (Iterator i = topLevelBDA.getBeanDeploymentArchives().iterator(); i.hasNext();) {" +
        "    BeanDeploymentArchive bda = (BeanDeploymentArchive)i.next();" +
        "    if (bda.getBeanClasses().contains(beanClassName)) {" +
        "      return bda;" +
        "    }" +
        "  }" +
        "  return topLevelBDA;" +
        "}"
    , ctClass));

    // private void jrRegisterNewEjbDescriptorWithWeldInternal(Object ejbDescriptor) {...}
    final boolean[] payara6_2025 = new boolean[] {false};
    // If neither name exists, the flag stays false and the per-application bootstrap lookup is
    // emitted.
    CtMethod _createJCDIInjectionContext = JavassistUtil.getFirstExistingMethod(ctClass, new String[]{"_createJCDIInjectionContext", "_createCDIInjectionContext"});
    if (_createJCDIInjectionContext != null) {
      // The editor never calls replace, so this only scans calls and leaves the method unchanged.
      // The flag is a one-element array because the anonymous class can only capture effectively
      // final locals.
      _createJCDIInjectionContext.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("getBootstrapForArchive")) {
            // the bootstrap is looked up per bean deployment archive
            payara6_2025[0] = true;
          }
        }
      });
    }
    // The bootstrap is taken per archive when the scan saw getBootstrapForArchive, otherwise per
    // application. The registry is read from EjbSupport's ejbDescriptors field when the module
    // exists, otherwise fetched as the EjbDescriptors service. For example, if the scan is true
    // and the module is absent, the body calls getBootstrapForArchive(deploymentArchive) and then
    // get(EjbDescriptors.class).
    ctClass.addMethod(CtNewMethod.make(
      "private void jrRegisterNewEjbDescriptorWithWeldInternal(Object ejbDescriptor) {" +
      "  EjbDescriptor ejb = (EjbDescriptor)ejbDescriptor;" +
      "  BeanDeploymentArchive deploymentArchive = jrGetBDAForBeanClass(ejb.getEjbBundleDescriptor(), ejb.getEjbClassName());" +
      "  if (deploymentArchive == null) return;" +
      "  WeldBootstrap bootstrap = weldDeployer." +
          (payara6_2025[0]
             ? "getBootstrapForArchive(deploymentArchive);"
             : "getBootstrapForApp(ejb.getEjbBundleDescriptor().getApplication());") +
      "  WeldManager weldManager = bootstrap.getManager(deploymentArchive);" +
      (hasEjbSupport(cp) ?(
        "  Class c = WeldBootstrap.class.getClassLoader().loadClass(\"org.jboss.weld.module.EjbSupport\");" +
        "  Object ejbSupport = weldManager.getServices().get(c);" +
        "  EjbDescriptors ejbDescriptors = (EjbDescriptors)ReflectionUtil.getFieldValue(ejbSupport, \"ejbDescriptors\");"
      ) : (
        "  EjbDescriptors ejbDescriptors = (EjbDescriptors)weldManager.getServices().get(EjbDescriptors.class);"
      ))
      + "  ReflectionUtil.invoke(ejbDescriptors, \"add\", new EjbDescriptorImpl(ejb));" +
      "}"
    , ctClass));

    // The finally block ensures exit runs even if registration throws, for example a
    // ClassCastException for an argument that is not an EjbDescriptor.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrRegisterNewEjbDescriptorWithWeld(Object ejbDescriptor) {" +
        "  " + MonitorUtil.class.getName() + ".enter(\"weld-beforeRequest\");" +
        "  try {" +
        "    jrRegisterNewEjbDescriptorWithWeldInternal(ejbDescriptor);" +
        "  } finally {" +
        "    " + MonitorUtil.class.getName() + ".exit(\"weld-beforeRequest\");" +
        "  }" +
        "}"
    , ctClass));

  }

  private static boolean hasEjbSupport(ClassPool cp) {
    // checks whether Weld's separate EJB module is present
    return cp.getOrNull("org.jboss.weld.module.ejb.EjbSupportImpl") != null;
  }

  /**
   * The cache key holds only the EJB-module flag, giving one cached variant for each form of
   * descriptor lookup.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    boolean key = hasEjbSupport(cp);
    return CachingPolicy.keyOnFlags(key);
  }
}
