/*
 * Static helpers for the WebSphere integration. Several probes test through the ClassPool whether
 * certain server classes or members exist. Other helpers check whether interfaces or methods are
 * reloadable and resolve a common module identity from different metadata types by reflection. Two
 * bytecode helpers add either a module-metadata cache or a RebelApplication holder to a class. The
 * probes use getOrNull, so a missing class yields false instead of an exception.
 */
package org.zeroturnaround.jrebel.websphere;

import java.lang.ref.Reference;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.jrebel.websphere.common.MutableRebelApplicationHolder;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;

public class WebsphereUtil {

  public static boolean hasByteCodeMetaData(ClassPool cp) {
    return cp.getOrNull("com.ibm.ws.metadata.ejb.ByteCodeMetaData") != null;
  }

  public static boolean hasEJBRuntime(ClassPool cp) {
    return cp.getOrNull("com.ibm.ws.ejbcontainer.runtime.EJBRuntime") != null;
  }

  /**
   * Delegates to the same-named method of the WebsphereUtil in the websphere855 package.
   */
  public static boolean hasNoEJBOrchestrator(ClassLoader cl) {
    return org.zeroturnaround.jrebel.websphere855.WebsphereUtil.hasNoEJBOrchestrator(cl);
  }

  /**
   * WAS 8 servlet configs hold their servlet wrapper.
   */
  public static boolean isAtLeastWas8(ClassPool cp) {
    CtClass servletConfig = cp.getOrNull("com.ibm.wsspi.webcontainer.servlet.IServletConfig");
    // True only if the interface exists and declares getServletWrapper itself. A missing interface
    // gives false.
    return servletConfig != null && JavassistUtil.hasDeclaredMethod(servletConfig, "getServletWrapper");
  }

  public static boolean isWebSphere855(ClassPool cp) {
    return cp.getOrNull("com.ibm.wsspi.bootstrap.JITCHelper") != null;
  }

  /**
   * Check whether {@code wrapperInterface} or any of the {@code allMethods} are managed by JRebel.
   */
  public static boolean isReloadable(Class<?> wrapperInterface, Method[] allMethods) {
    // The interface is wrapped in a one-element array, and a null interface becomes a null element
    // that the overload skips.
    return isReloadable(new Class<?>[] {wrapperInterface}, allMethods);
  }

  /**
   * A version of {@link #isReloadable(java.lang.Class, java.lang.reflect.Method[])} that accepts multiple interfaces.
   */
  public static boolean isReloadable(Class<?>[] wrapperInterfaces, Method[] allMethods) {
    // Null arrays and null elements are skipped. Interfaces are checked first, then each method's
    // declaring class. Example: a non-reloadable interface plus one method declared in a
    // reloadable class returns true at that method.
    if (wrapperInterfaces != null) {
      for (int i = 0; i < wrapperInterfaces.length; i++) {
        if (wrapperInterfaces[i] != null && ReloaderFactory.getInstance().isReloadableClass(wrapperInterfaces[i]))
          return true;
      }
    }
    if (allMethods != null) {
      for (int i = 0; i < allMethods.length; i++) {
        if (allMethods[i] != null && ReloaderFactory.getInstance().isReloadableClass(allMethods[i].getDeclaringClass()))
          return true;
      }
    }
    // Reached when nothing matched, including when both arrays are null or empty.
    return false;
  }

  /**
   * Retrieves parent bean's module.
   * Returned object is used as a common module identity for comparison purposes.
   * @param source either BeanMetaData, ModuleDataObject or EJBModuleMetaDataImpl
   * @return a module instance or null for web modules and null sources
   */
  public static Object getModule(Object source) {
    // Null sources and web module metadata both yield null, so web modules never share an identity
    // with EJB modules.
    if (source == null) return null;
    String sourceName = source.getClass().getName();
    if ("com.ibm.ws.webcontainer.metadata.WebModuleMetaDataImpl".equals(sourceName))
      return null;
    // For bean metadata, the ivInitData.ivModuleInitData path is tried first, then
    // _moduleMetaData, recursing into whichever is found. If both are null, no later branch
    // matches this class name and the method ends at the exception.
    if ("com.ibm.ejs.container.BeanMetaData".equals(sourceName) || "com.ibm.ejs.container.WASBeanMetaData".equals(sourceName)) {
      Object ivInitData = ReflectionUtil.getFieldValue(source, "ivInitData");
      if (ivInitData != null) {
        Object ivModuleInitData = ReflectionUtil.getFieldValue(ivInitData, "ivModuleInitData");
        if (ivModuleInitData != null) {
          return getModule(ivModuleInitData);
        }
      }
      Object moduleMetaData = ReflectionUtil.getFieldValue(source, "_moduleMetaData");
      if (moduleMetaData != null) return getModule(moduleMetaData);
    }
    // Tries ivInitData, then ivMDO, then the referenced deployed module. A cleared reference
    // returns null from get(). If all three fields are null, control falls through to the
    // exception.
    if ("com.ibm.ejs.csi.EJBModuleMetaDataImpl".equals(sourceName)) {
      Object ivInitData = ReflectionUtil.getFieldValue(source, "ivInitData");
      if (ivInitData != null) return getModule(ivInitData);

      Object ivMDO = ReflectionUtil.getFieldValue(source, "ivMDO");
      if (ivMDO != null) return getModule(ivMDO);

      Object ref = ReflectionUtil.getFieldValue(source, "ivDeployedModuleSoftRef"); // either SoftRef or WeakRef
      if (ref != null) return ((Reference<?>)ref).get();
    }

    // These two types and ModuleDataObject end the recursion by returning the deployed module
    // directly. Class names are compared exactly, so a subclass with a different name is not
    // matched.
    if (
      "com.ibm.ws.metadata.ejb.WASModuleInitData".equals(sourceName)
        || "com.ibm.ejs.csi.WASEJBModuleMetaDataImpl".equals(sourceName))  return ReflectionUtil.getFieldValue(source, "ivDeployedModule");

    if ("com.ibm.ws.metadata.ModuleDataObject".equals(sourceName)) return ReflectionUtil.invoke(source, "getDeployedModule");

    // Any unrecognised type is logged to the "WebSphere" logger and then thrown with its class
    // name as the message.
    IllegalArgumentException ex = new IllegalArgumentException(sourceName);
    LoggerFactory.getLogger("WebSphere").error(ex);
    throw ex;
  }
  
  /**
   * Adds a synchronized map keyed by application and module joined with '#'. For example,
   * application "shop" and module "ejb.jar" give "shop#ejb.jar". Names that differ only in
   * component share one entry, and a second put overwrites it.
   */
  public static void implementMmdCache(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CBPs.process(cp, ctClass).
      addField("private final java.util.Map mmdCache = java.util.Collections.synchronizedMap(new java.util.HashMap());").
      addMethod(
        "public void putMMD(com.ibm.websphere.csi.J2EEName name, com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd) {" +
          "  String key = name.getApplication() + \"#\" + name.getModule();" +
          "  mmdCache.put(key, mmd);" +
          "}").
      addMethod(
        "public void removeMMD(com.ibm.websphere.csi.J2EEName name) {" +
          "  String key = name.getApplication() + \"#\" + name.getModule();" +
          "  mmdCache.remove(key);" +
          "}").
      addMethod(
        "public com.ibm.ejs.csi.EJBModuleMetaDataImpl getMMD(com.ibm.websphere.csi.J2EEName name) {" +
          "  String key = name.getApplication() + \"#\" + name.getModule();" +
          "  return (com.ibm.ejs.csi.EJBModuleMetaDataImpl) mmdCache.get(key);" +
          "}");
  }

  public static void implementHolder(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Importing the class name lets the source strings below use the simple name RebelApplication.
    cp.importPackage(RebelApplication.class.getName());
    // The class is declared to implement MutableRebelApplicationHolder, and the getter and setter
    // are added alongside.
    ctClass.addInterface(cp.get(MutableRebelApplicationHolder.class.getName()));

    // The field is volatile, so a value stored by setRebelApplication on one thread is visible to
    // getRebelApplication on others.
    ctClass.addField(CtField.make("private volatile RebelApplication rebelApplication;", ctClass));
    ctClass.addMethod(CtMethod.make("public RebelApplication getRebelApplication() {" +
                                    "  return rebelApplication;" +
                                    "}",
      ctClass));
    ctClass.addMethod(CtMethod.make("public void setRebelApplication(RebelApplication application) {" +
                                    "  this.rebelApplication = application;" +
                                    "}",
      ctClass));
  }

  public static boolean hasIMDInjectionTargets(ClassPool cp) {
    CtClass imd = cp.getOrNull("com.ibm.ejs.container.interceptors.InterceptorMetaData");

    // False when the interceptor metadata class is absent or does not declare the field itself.
    return imd != null && JavassistUtil.hasDeclaredField(imd, "ivInterceptorInjectionTargets");
  }
  
}
