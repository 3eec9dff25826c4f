/*
 * Patches the HK2 locator utilities in two places. If createAndPopulateServiceLocator(String)
 * exists, each populate call in it is wrapped by the start and end of a populator context for the
 * new locator. The end call sits in a finally block, so it also runs when populate throws. In
 * bind(ServiceLocator, Binder[]), each inner bind call is sent through a WrappedBinder around the
 * original binder. Afterwards, the current binder class is always reset.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import org.jvnet.hk2.internal.WrappedBinder;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hk2.utils.BinderContextUtils;
import org.zeroturnaround.jrebel.hk2.utils.PopulatorContextUtils;

public class ServiceLocatorUtilitiesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.bundled.javassist.util.proxy");
    cp.importPackage("org.glassfish.hk2.api");
    cp.importPackage("org.jvnet.hk2.internal");
    cp.importPackage("org.zeroturnaround.jrebel.hk2");

    // A class without this overload throws NotFoundException here, which is swallowed so that only
    // the bind patch applies.
    try {
      CtMethod createAndPopulateServiceLocator = ctClass.getDeclaredMethod("createAndPopulateServiceLocator", new CtClass[] { cp.getCtClass(String.class.getName()) });
      createAndPopulateServiceLocator.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          String methodName = m.getMethodName();
          // retVal must be a local variable of the patched method for this replacement to compile.
          if (methodName.equals("populate")) {
            m.replace("{  try {"
                + PopulatorContextUtils.class.getName() + ".startContext(retVal); "
                + "  $_ = $proceed($$);"
                + "  } finally {" + PopulatorContextUtils.class.getName() + ".endContext(retVal); }}");
          }
        }
      });
    } catch (NotFoundException e) {
      // ignore
    }

    CtClass[] paramTypes = cp.get(new String[] { "org.glassfish.hk2.api.ServiceLocator", "org.glassfish.hk2.utilities.Binder[]" });
    CtMethod bind = ctClass.getDeclaredMethod("bind", paramTypes);
    bind.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if (methodName.equals("bind")) {
          // $0 is the binder the call targeted and $$ its arguments; only the wrapper's bind is
          // invoked, with those arguments.
          m.replace("{ " + WrappedBinder.class.getName() + ".wrap($0).bind($$);}");
        }
      }
    });

    // Passing true makes the inserted code run as a finally block, so the reset also happens when
    // bind throws.
    ctClass.getDeclaredMethod("bind", paramTypes).insertAfter(""
        + BinderContextUtils.class.getName() + ".resetCurrentBinderClass();", true);
  }
}
