/*
 * Adds to the processed class a static jrReinitialize(WebModule) that reruns configureEjbReference
 * for a module, and changes two configuration methods so a reload can run them on an already
 * configured module. prepareDependencies first gives WebModule a public getWebBundleDescriptor
 * accessor, which the new method's source calls. While GlassFishReloader reports a reload,
 * configureStandardContext skips web components that already have a child with their canonical
 * name in the module, and configureContextParam ignores IllegalArgumentException from
 * addParameter.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;

public class TomcatDeploymentConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass wmClass = cp.get("com.sun.enterprise.web.WebModule");

    // Add new method to expose web bundle descriptor.
    try {
      // DuplicateMemberException means the pooled WebModule already has the accessor, so repeated
      // processing keeps the first one.
      wmClass.addMethod(CtNewMethod.make(
          "public WebBundleDescriptor getWebBundleDescriptor() {return webBundleDescriptor;}",
          wmClass
      ));
    } catch (DuplicateMemberException ex) {
      // "getWebBundleDescriptor" has already been added.
    }
  }

  /**
   * Adds jrReinitialize method with call to
   * "configureEjbReference(webModule, webModule.getWebBundleDescriptor());"
   * There are 2 types of signature for getWebBundleDescriptor method
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.web");

    // Must run before jrReinitialize is compiled, because that method's source calls the accessor.
    prepareDependencies(cp, cl);

    try {
      // The first form passes the accessor's result straight through. If that does not compile
      // against this container's configureEjbReference, the second form casts the result to
      // WebBundleDescriptorImpl first.
      ctClass.addMethod(CtNewMethod.make(
          "public static void jrReinitialize(WebModule webModule) {" +
          "  configureEjbReference(webModule, webModule.getWebBundleDescriptor());" +
          "}",
          ctClass
      ));
    } catch (CannotCompileException ex) {
      ctClass.addMethod(CtNewMethod.make(
          "public static void jrReinitialize(WebModule webModule) {" +
          "  org.glassfish.web.deployment.descriptor.WebBundleDescriptorImpl desc = (org.glassfish.web.deployment.descriptor.WebBundleDescriptorImpl) webModule.getWebBundleDescriptor();" +
          "  configureEjbReference(webModule, desc);" +
          "}",
          ctClass
      ));
    }

    cp.importPackage("java.util");

    ctClass.getDeclaredMethod("configureStandardContext").instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("getWebComponentDescriptors".equals(m.getMethodName())) {
              // During a reload the original result is copied into a new OrderedSet, and
              // descriptors whose canonical name already has a child are removed; for example,
              // descriptors A and B with only A present leave {B}. Outside a reload the original
              // object is returned untouched.
              m.replace(
                  "Object orig = $proceed($$);" +
                  "if (" + GlassFishReloader.class.getName() + ".isReloading()) {" +
                  "  OrderedSet result = new OrderedSet((java.util.Collection) orig);" +
                  "  for (Iterator i = result.iterator(); i.hasNext(); ) {" +
                  "    WebComponentDescriptor desc = (WebComponentDescriptor) i.next();" +
                  "    if (webModule.findChild(desc.getCanonicalName()) != null) {" +
                  "      i.remove();" +
                  "    }" +
                  "  }" +
                  "  $_ = ($r) result;" +
                  "}" +
                  "else {" +
                  "  $_ = ($r) orig;" +
                  "}");
            }
          }
        }
    );

    ctClass.getDeclaredMethod("configureContextParam").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addParameter".equals(m.getMethodName())) {
          // During a reload, an IllegalArgumentException from addParameter is swallowed and $_
          // keeps its default value; normal startup still lets the exception propagate.
          m.replace("if (" + GlassFishReloader.class.getName() + ".isReloading()) {" +
              "  try {" +
              "    $_ = $proceed($$);" +
              "  } " +
              "  catch (IllegalArgumentException e) { }" +
              "}" +
              "else {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }
}
