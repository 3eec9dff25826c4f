/*
 * Splits deployServicesInWARClassPath into a dispatcher and a public copy,
 * __deployServicesInWARClassPath(File, List), that keeps the old body. When the Axis configurator
 * implements JrWarBasedAxisConfigurator, the dispatcher hands off to a JAXWSDeployerHelper held in
 * the injected jrHelper field. Otherwise it calls the copy with two nulls. The added
 * JrJAXWSDeployer interface and the now-public getClassesInWebInfDirectory let the helper call
 * back into the deployer. Inside the copy, a non-null directory or class list overrides the
 * scanned directory and class list.
 */
package org.zeroturnaround.jrebel.integration.axis2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrJAXWSDeployer;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrWarBasedAxisConfigurator;
import org.zeroturnaround.jrebel.integration.axis2.helper.JAXWSDeployerHelper;

public class JAXWSDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.apache.axis2.deployment");
    classPool.importPackage("org.zeroturnaround.javarebel");

    CtField field = CtField.make("private " + JAXWSDeployerHelper.class.getName() + " jrHelper;", ctClass);
    ctClass.addField(field);

    CtMethod method = ctClass.getDeclaredMethod("deployServicesInWARClassPath");
    // The copy must be taken before setBody below, or it would hold the new dispatcher body
    // instead of the original one.
    CtMethod orig = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);
    orig.setModifiers(Modifier.setPublic(orig.getModifiers()));
    // The dispatcher calls the copy with exactly two arguments, so these appended parameters
    // become its first and second parameters.
    orig.addParameter(classPool.get("java.io.File"));
    orig.addParameter(classPool.get("java.util.List"));
    ctClass.addMethod(orig);

    // configCtx is resolved as a member of the instrumented class. If any step yields null or
    // another configurator type, control falls through to the unmodified path.
    method.setBody(
        "{ "
            + " if (configCtx.getAxisConfiguration() != null && configCtx.getAxisConfiguration().getConfigurator() != null) {"
            + "   Object configurator = configCtx.getAxisConfiguration().getConfigurator(); "
            + "   if (configurator instanceof " + JrWarBasedAxisConfigurator.class.getName() + ") {"
            + "     jrHelper.deployServices((" + JrWarBasedAxisConfigurator.class.getName() + ") configurator);"
            + "     return;"
            + "   }"
            + " } "
            + " " + orig.getName() + "(null, null);"
            + "}"
    );

    CtMethod getClassesMethod = ctClass.getDeclaredMethod("getClassesInWebInfDirectory");
    // Interface methods are public, so this must be public for the class to satisfy
    // JrJAXWSDeployer once the interface is added.
    getClassesMethod.setModifiers(Modifier.setPublic(getClassesMethod.getModifiers()));

    ctClass.addInterface(classPool.get(JrJAXWSDeployer.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super get the initializer; a constructor that delegates to
      // this(...) reaches one of those, so jrHelper is assigned once per instance.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter(
            "jrHelper = new " + JAXWSDeployerHelper.class.getName() + "((" + JrJAXWSDeployer.class.getName() + ")this);"
        );
      }
    }

    // Binds the appended parameters to names so the replacement snippets below can refer to
    // originalDir and rebelFoundClasses.
    JavassistUtil.addLocalForParameter(orig, 1, "originalDir");
    JavassistUtil.addLocalForParameter(orig, 2, "rebelFoundClasses");

    orig.instrument(
        new ExprEditor() {

          // Counts File constructions seen so far, so only the first new File in the copied body
          // is redirected.
          int count = 0;

          @Override
          public void edit(final NewExpr e) throws CannotCompileException {
            String name = e.getClassName();

            // Because of short-circuit evaluation, count advances only on File constructions. For
            // example, the second new File sees count 1 and is left untouched.
            if (name.equals("java.io.File") && count++ == 0) {
              e.replace("" +
                  "if (originalDir != null) {" +
                  "  $_ = originalDir;" +
                  "} else {" +
                  "  $_ = $proceed($$);" +
                  "}");
            } else if (name.equals("java.util.ArrayList")) {
              // Every ArrayList created in the copy gets originalDir's URL appended when a
              // directory was supplied.
              e.replace("" +
                  "$_ = $proceed($$);" +
                  "if (originalDir != null) {" +
                  "  $_.add(originalDir.toURL());" +
                  "}");
            }
          }

          public void edit(MethodCall m) throws CannotCompileException {
            // A non-null list, even an empty one, replaces the directory scan entirely.
            if (m.getMethodName().equals("getClassesInWebInfDirectory")) {
              m.replace("" +
                  "if (rebelFoundClasses == null) {" +
                  "  $_ = $proceed($$);" +
                  "} else {" +
                  "  $_ = rebelFoundClasses;" +
                  "}");
            }
          }
        }
    );
  }
}
