/*
 * Patches the container's injection manager class at load time with Javassist so that injection
 * can be repeated on live objects. In injectInstance, a null result from getCurrentInvocation is
 * replaced by a new ComponentInvocation while the "weld-beforeRequest" monitor is active. In
 * _inject, and in the run method of classes created there, each set call is guarded so that a
 * field already holding a value is left alone during re-injection. Both rewrites log through the
 * jrLogger field, so addLoggerIfMissing runs before any instrumenting.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class InjectionManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.reflect");
    // The injected snippets refer to jrLogger, so the field must exist before instrument compiles
    // them.
    addLoggerIfMissing(ctClass);

    // create an invocation context when none is current during weld-beforeRequest
    try {
      // Only the injectInstance(Object, String, boolean) overload matches. If it is absent, the
      // NotFoundException below skips this patch and processing still continues with _inject.
      CtClass[] params = {
          cp.get(Object.class.getName()),
          cp.get(String.class.getName()),
          CtClass.booleanType};
      CtMethod m = ctClass.getDeclaredMethod("injectInstance", params);
      m.instrument(new ExprEditor() {

        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("getCurrentInvocation")) {
            // $_ holds the original call's result. A new empty ComponentInvocation is substituted
            // only when that result is null and the monitor is active; otherwise the original
            // value is returned, null included.
            m.replace("$_ = $proceed($$);" +
                "if ($_ == null) { " +
                " if (" + MonitorUtil.class.getName() + ".isActive(\"weld-beforeRequest\")) {" +
                "   jrLogger.info(\"Null invocation context, artificially creating one\");" +
                "   $_ = new org.glassfish.api.invocation.ComponentInvocation();" +
                " }" +
                "}");
          }
        }
      });
    } catch(NotFoundException e) {
      // method not present, nothing to patch
    }

    // during re-injection skip fields that already have a value
    CtMethod injectMethods = ctClass.getDeclaredMethod("_inject");
    injectMethods.instrument(new ExprEditor() {

      public void edit(NewExpr e) throws CannotCompileException {
        // Registers InjectionProcessor for classes constructed in _inject whose names start with
        // this class's name, such as a nested Outer$1 of Outer. Their run bodies then get the same
        // set guard when they load.
        if (e.getClassName().startsWith(ctClass.getName())) {
          IntegrationFactory.getInstance().addIntegrationProcessor(e.getClassName(), new InjectionProcessor());
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        processInjection(m);
      }
    });
  }

  // TODO: adding logger should be moved to some helper class
  private void addLoggerIfMissing(CtClass ctClass) throws CannotCompileException {
    try {
      // The lookup avoids adding a second field when one named jrLogger is already declared.
      ctClass.getDeclaredField("jrLogger");
    } catch (NotFoundException e) {
      ctClass.addField(CtField.make("Logger jrLogger = LoggerFactory.getLogger(\"Glassfish-InjectionManagerImpl\");", ctClass));
    }
  }

  /**
   * Rewrites every call named set, with $0 taken as the Field and $1 as the object being injected.
   * With the reinject monitor active, the current value is read first: null proceeds with the
   * original set, while non-null skips it and logs if enabled. Without the monitor, the original
   * call runs unchanged.
   */
  private void processInjection(MethodCall m) throws CannotCompileException {
    if ("set".equals(m.getMethodName())) {
      m.replace("if (" + MonitorUtil.class.getName() + ".isActive(\"" + "glassfish-ejb-reinject" + "\")) {" +
          "  Field f = $0;" +
          "  Object o = f.get($1);" +
          "  if (o == null) {" +
          "    $_ = $proceed($$);" +
          "  } else if (jrLogger.isEnabled()) {" +
          "    jrLogger.log(\"Skiping injection of \"+ f.getName() + \" on \" + " +
          MiscUtil.class.getName() + ".identityToString($1));" +
          "  }" +
          "} else {" +
          "  $_ = $proceed($$);" +
          "}");
    }
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // we want to be called on each classloading
    return CachingPolicy.NEVER;
  }

  private class InjectionProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("java.lang.reflect");
      addLoggerIfMissing(ctClass);
      ctClass.getDeclaredMethod("run").instrument(new ExprEditor() {

        public void edit(MethodCall m) throws CannotCompileException {
          processInjection(m);
        }
      });
    }

    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
      return CachingPolicy.NEVER;
    }
  }
}
