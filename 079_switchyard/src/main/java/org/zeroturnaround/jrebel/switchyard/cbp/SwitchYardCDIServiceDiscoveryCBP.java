/*
 * Rewrites SwitchYard's CDI service discovery class so that afterBeanDiscovery can run more than
 * once without registering the same beans again. Two fields are added: an identity-based set of
 * beans already handed out, and a map caching one instance per bean class. After each normal
 * return, the proxy and invoker bean collections are copied into the set. Inside the method,
 * iterator calls yield only beans not yet added, and constructing a class whose name ends in
 * "Bean" reuses the cached instance.
 */
package org.zeroturnaround.jrebel.switchyard.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SwitchYardCDIServiceDiscoveryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source below name Set, Map, Collections and the other java.util types
    // unqualified.
    cp.importPackage("java.util");
    // Membership is by reference, so two distinct beans that compare equal are still tracked
    // separately.
    ctClass.addField(CtField.make("private final Set addedBeans = Collections.newSetFromMap(new IdentityHashMap());", ctClass));
    ctClass.addField(CtField.make("private final Map singletonBeans = new HashMap();", ctClass));

    // Remember beans already registered so repeated discovery does not add them twice
    CtMethod afterBeanDiscovery = ctClass.getDeclaredMethod("afterBeanDiscovery");
    afterBeanDiscovery.insertAfter("addedBeans.addAll(_createdProxyBeans);" + "addedBeans.addAll(_createdInvokerBeans);");
    afterBeanDiscovery.instrument(new ExprEditor() {

      // Iterate over a copy that skips beans added earlier
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches every iterator() call in the method, whatever the receiver's type.
        if ("iterator".equals(m.getMethodName())) {
          // removeAll asks the identity set's contains, so only the exact instances recorded
          // earlier are dropped.
          m.replace("ArrayList copy = new ArrayList($0);" + "copy.removeAll(addedBeans);" + "$_ = copy.iterator();");
        }
      }

      // Create each *Bean type only once and reuse the cached instance afterwards
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        String className = e.getClassName();
        if (className.endsWith("Bean")) {
          // Keyed by class alone, so a second construction of FooBean returns the first instance
          // even when the constructor arguments differ.
          e.replace("$_ = (" + className + ") singletonBeans.get(" + className + ".class);" + "if ($_ == null) {" + "  $_ = $proceed($$);" + "  singletonBeans.put("
              + className + ".class, $_);" + "}");
        }
      }

    });
  }

}
