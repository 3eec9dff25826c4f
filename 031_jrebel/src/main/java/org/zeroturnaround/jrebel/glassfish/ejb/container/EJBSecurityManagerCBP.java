/*
 * Gives the EJB security manager class a jrReinitialize method via the JrEJBSecurityManager
 * interface, shaped by which members the class declares. With initialize() present it just calls
 * that; otherwise it builds a new manager from the current descriptor, invocation manager and
 * factory, adopts its authorization service, clears protection-domain caches where they exist and
 * commits the policy. With GlassFishPlugin.TEST_HACKS set, non-boolean getUsesCallerIdentity calls
 * in the declared constructors and methods go through a retrying helper.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrEJBSecurityManager;
import org.zeroturnaround.jrebel.glassfish.GlassFishPlugin;

public class EJBSecurityManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");    
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(JrEJBSecurityManager.class.getName()));

    if (JavassistUtil.hasDeclaredMethod(ctClass, "initialize")) {
      ctClass.addMethod(CtNewMethod.make(
              "public void jrReinitialize() {" +
              "  initialize();" +
              "}"
      , ctClass));      
    }
    else {
      // no initialize() method: rebuild a fresh manager and take over its authorization service
      cp.importPackage(ctClass.getPackageName());
      // The generated method assigns authorizationService, which a final field would not allow.
      JavassistUtil.removeFinalModifer(ctClass, "authorizationService");
      // A class without applicationProtectionDomainCache counts as GF8, and the three
      // cache-clearing statements are left out of the source.
      boolean isGF8 = !JavassistUtil.hasDeclaredField(ctClass, "applicationProtectionDomainCache");
      // The factory field has one of two names; the one found becomes the third constructor
      // argument.
      String ejbSecurityManagerFactory = JavassistUtil.hasDeclaredField(ctClass, "securityManagerFactory") ? "securityManagerFactory" : "ejbSecurityManagerFactory";
      
      // Exceptions are logged, not thrown; if construction fails, the old authorization service
      // stays in place.
      ctClass.addMethod(CtNewMethod.make(
                "public void jrReinitialize() {" +
                "  try {" +
                "    LoggerFactory.getLogger(\"GlassFish\").info(\"Reinitialize EJBSecurityManager with {}\", contextId);" +
                "    EJBSecurityManager n = new EJBSecurityManager(deploymentDescriptor, invocationManager, "+ ejbSecurityManagerFactory +");" +
                "    this.authorizationService = n.authorizationService;" +
                "    " + (isGF8 ? "" : "this.applicationProtectionDomainCache.clear();") +
                "    " + (isGF8 ? "" : "this.managerProtectionDomainCache.clear();") +
                "    " + (isGF8 ? "" : "this.accessControlContextCache.clear();") +
                "    this.authorizationService.commitPolicy();" +
                "  } catch (Exception e) {" +
                "    LoggerFactory.getLogger(\"GlassFish\").error(e.getMessage(), e);" +
                "  }" +
                "}"
      , ctClass));
    }

    if (GlassFishPlugin.TEST_HACKS) {
      // Members are captured before instrumenting, so the helper added during editing is not
      // rewritten; its own getter calls would otherwise be redirected into itself.
      CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      CtMethod[] methods = ctClass.getDeclaredMethods();      

      ExprEditor editor = new ExprEditor() {
        boolean helperAdded = false;

        public void edit(MethodCall m) throws CannotCompileException {
          final String methodName = m.getMethodName();

          if ("getUsesCallerIdentity".equals(methodName)) {
            // A signature ending in Z returns primitive boolean, which cannot be null, so only
            // object-returning versions are rerouted.
            if (!m.getSignature().endsWith("Z")) {
              if (!helperAdded) {
                helperAdded = true;
                // The helper calls the getter up to five times, one second apart, until it is
                // non-null, then returns one more call's result, which may still be null.
                ctClass.addMethod(CtNewMethod.make("private static Boolean jrGetUsesCallerIdentityWithRetry(" + m.getClassName() + " d) {" +
                  "  for (int i = 0; i < 5; i++) {" +
                  "    if (d." + methodName + "() != null) {" +
                  "      break;" +
                  "    }" +
                  "    LoggerFactory.getLogger(\"GlassFish\").warn(\"" + methodName + " is missing on {}, probably sync issue, will retry\", MiscUtil.identityToString(d));" +
                  "    try {" +
                  "      Thread.sleep(1000l);" +
                  "    } catch (Exception e) {" +
                  // nop
                  "    }" +
                  "  }" +
                  "  return d." + methodName + "();" +
                  "}"
                , ctClass));
              }

              // $0 is the call's target and $_ its result, so the getter call becomes a helper
              // call on the same object.
              m.replace("$_ = jrGetUsesCallerIdentityWithRetry($0);");
            }
          }
        }
      };

      for (CtConstructor c : constructors) {
        c.instrument(editor);
      }

      for (CtMethod m : methods) {
        m.instrument(editor);
      }
    }
  }

}
