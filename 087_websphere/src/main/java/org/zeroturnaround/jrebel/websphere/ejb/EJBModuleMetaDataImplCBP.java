/*
 * Rewrites an EJB module metadata class with Javassist as it loads, so that its six named map
 * fields keep their contents after bean initialization and its resources are kept whenever JRebel
 * has URLs for the module's class loader. process adds a static set of bean names, the
 * RebelApplicationHolder and JrEJBModuleMetaData interfaces and the methods that go with them. It
 * also edits freeResourcesAfterAllBeansInitialized, getComponentMetaDatas and, if the class
 * declares it, addAutomaticTimerBean. The added getEJBReloader reaches the reloader through the
 * getRebelApplication added by implementRebelApplicationHolder.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;

public class EJBModuleMetaDataImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The package imports let the source strings below use short names such as Set, HashSet,
   * RebelApplication, EJBReloader and DeployedModule.
   */
  public void process(final ClassPool cp, ClassLoader loader, final CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("com.ibm.ws.runtime.deploy");

    // The field is static, so every instance of the patched class shares it.
    // jrOnWrapperCreatedIsDuplicate fills it and jrOnUndeploy empties it.
    ctClass.addField(CtField.make("private static Set __registeredWrapperSet = new HashSet();", ctClass));

    // Each write to the six named map fields inside freeResourcesAfterAllBeansInitialized is
    // replaced by nothing. Together with the remove edit below, this leaves the maps filled after
    // beans are initialized.
    ctClass.getDeclaredMethod("freeResourcesAfterAllBeansInitialized").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isWriter() &&
            ("ivInterceptorTypeMap".equals(f.getFieldName())
            || "ivInterceptorMap".equals(f.getFieldName())
            || "ivSessionTypeMap".equals(f.getFieldName())
            || "ivEntityTypeMap".equals(f.getFieldName())
            || "ivMessageDrivenTypeMap".equals(f.getFieldName())
            || "ivInterceptorBindingMap".equals(f.getFieldName())))
          f.replace("");
      }

      public void edit(MethodCall m) throws CannotCompileException {
        // Matching is by method name alone, so every call named remove in that method is replaced,
        // whatever its receiver. Assigning null to $_ gives the call expression null as its value
        // without running it.
        if (m.getMethodName().equals("remove")) {
          m.replace("$_ = null;");
        }
      }
    });


    implementRebelApplicationHolder(cp, ctClass);

    ctClass.addMethod(CtMethod.make(
        "private EJBReloader getEJBReloader() {" +
        "  RebelApplication app = ((" + RebelApplicationHolder.class.getName() + ") this).getRebelApplication();" +
        "  return app.getReloader();" +
        "}", ctClass
    ));

    ctClass.addInterface(cp.getCtClass(JrEJBModuleMetaData.class.getName()));

    // Records the name on first sight and returns false, then returns true for any later equal
    // name; for example "A" then "A" yields false, then true.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrOnWrapperCreatedIsDuplicate(Object beanName) {" +
        "  if (__registeredWrapperSet.contains(beanName)) {" +
        "    return true;" +
        "  } else {" +
        "    __registeredWrapperSet.add(beanName);" +
        "    return false;" +
        "  }" +
        "}", ctClass
    ));

    // The body is empty, so calls to it have no effect on this class.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrIncrementEJBCount() {}", ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
        "public void jrOnUndeploy() {" +
        "  __registeredWrapperSet.clear();" +
        "}", ctClass
    ));

    // The same method is instrumented a second time. The write to freeResources still happens
    // through $proceed when getRebelURLs returns null for the class loader taken from ivMDO;
    // otherwise false is assigned in its place.
    ctClass.getDeclaredMethod("freeResourcesAfterAllBeansInitialized").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("freeResources".equals(f.getFieldName()) && f.isWriter()) {
          f.replace(
            "ClassLoader modCl = (ClassLoader) ivMDO.getEntry(com.ibm.ws.metadata.MDOFields.CLASSLOADER);" +
            "java.net.URL[] urls = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().getRebelURLs(modCl);" +
            "if (urls == null)" +
            "   $_ = $proceed($$);" +
            "else" +
            "  $_ = false;");
        }
      }
    });

    // Cut the returned array off at its first null element
    ctClass.getDeclaredMethod("getComponentMetaDatas").insertAfter(
        "int length = 0;" +
        "for (; length < $_.length; length++)" +
        "  if ($_[length] == null)" +
        "    break;" +
        "com.ibm.ws.runtime.metadata.ComponentMetaData[] r = new com.ibm.ws.runtime.metadata.ComponentMetaData[length];" +
        "System.arraycopy($_, 0, r, 0, length);" +
        "$_ = r;");

    // Only classes that declare addAutomaticTimerBean get the logger field and the hook. Before
    // the method body runs, an argument that is a WasReloadListener is cast to
    // JrAutomaticTimerBean and registered with this module's EJBReloader, which cancels and
    // recreates its timers during reloads.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "addAutomaticTimerBean"))
      CBPs.process(cp, ctClass).addLoggerField("jrLog", "WebSphere").insertBefore("addAutomaticTimerBean",
          "{" +
          "  if ($1 instanceof WasReloadListener) {" +
          "    if (jrLog.isTraceEnabled())" +
          "      jrLog.trace(\"Registering an automatic timer bean \" + $1 + \" with ID \" + $1.getBeanId());" +
          "    getEJBReloader().registerAutomaticTimerBean(" + "(" + JrAutomaticTimerBean.class.getName() + ") $1" + ");" +
          "  }" +
          "}");
  }

  /**
   * If the class has an ivInitData field, getRebelApplication delegates to it as a
   * RebelApplicationHolder. Otherwise it looks up the DeployedModule through
   * WebsphereUtil.getModule and casts that module's deployed application to RebelApplication.
   */
  private void implementRebelApplicationHolder(final ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    ctClass.addInterface(cp.get(RebelApplicationHolder.class.getName()));

    if (JavassistUtil.hasDeclaredField(ctClass, "ivInitData")) {
      ctClass.addMethod(CtNewMethod.make(
          "public RebelApplication getRebelApplication() {" +
          "  return ((" + RebelApplicationHolder.class.getName() + ") ivInitData).getRebelApplication();" +
          "}", ctClass
      ));
    } else {
      ctClass.addMethod(CtNewMethod.make(
          "public RebelApplication getRebelApplication() {" +
          "  DeployedModule module = (DeployedModule) WebsphereUtil.getModule(this);" +
          "  return (RebelApplication) module.getDeployedApplication();" +
          "}", ctClass
      ));
    }
  }
}
