/*
 * Rewrites a class's bytecode so it implements JrEjbDescriptor and gains reset support. Interfaces
 * are left alone. Otherwise it adds two volatile flags and three methods: jrNeedsReinit marks the
 * descriptor, jrNeedsAnnotationProcessing reads and clears the annotation flag, and jrReinitialize
 * clears cached business names, references and transaction data when marked. It also edits addAll
 * calls in addMethodLevelChain so a chain whose interceptor class names all already appear is not
 * added.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrEjbDescriptor;

public class EjbDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Interfaces cannot take the instance fields and method bodies added below.
    if (ctClass.isInterface()) {
      return;
    }

    // These imports let the generated source use unqualified names such as HashMap, Iterator,
    // EjbInterceptor and Logger.
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(JrEjbDescriptor.class.getName()));

    // Must run before jrReinitialize is compiled, because that body touches the two fields this
    // makes public.
    prepareDependencies(cp);

    ctClass.addField(CtField.make("private volatile boolean __needsReinit;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrNeedsReinit() {" +
        "  __needsReinit = true;" +
        "}", ctClass));

    // Starts true, so the first query answers true; after that it answers false until
    // jrReinitialize resets it.
    ctClass.addField(CtField.make("private volatile boolean __needsAnnotationProcessing = true;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean jrNeedsAnnotationProcessing() {" +
        "  boolean b = __needsAnnotationProcessing;" +
        "  __needsAnnotationProcessing = false;" +
        "  return b;" +
        "}", ctClass));

    // Collections are cleared only when jrNeedsReinit was called first, but
    // styledMethodDescriptors is replaced on every call; timerSchedules is cleared only when this
    // class itself declares it.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {" +
      "  if (__needsReinit) {" +
      "     __needsReinit = false;" +
      "     __needsAnnotationProcessing = true;" +
      "    remoteBusinessClassNames.clear();" +
      "    localBusinessClassNames.clear();" +
      "    ejbReferences.clear();" +
      "    if (methodContainerTransactions != null)" +
      "      methodContainerTransactions.clear();" +

      "    usesDefaultTransaction = false;" +
      "    permissionedMethodsByPermission = null;" +
      "    methodPermissionsFromDD = null;" +
      (JavassistUtil.hasDeclaredField(ctClass, "timerSchedules") ? "timerSchedules.clear();" : "") +
      "  }" +

      "  styledMethodDescriptors = new HashMap();" +
      "}", ctClass));

    //Skip adding a method level chain whose interceptors are all already present in the existing chain.
    ctClass.getDeclaredMethod("addMethodLevelChain").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // $0 is the existing chain and $1 the new one. With existing [A,B,C] and new [B,A], both
        // names match, so 2 is not below 2 and the add is skipped. With new [A,D], only one
        // matches and the whole list is added. An empty new chain gives 0 < 0, so it is skipped
        // too.
        if("addAll".equals(m.getMethodName())) {
          m.replace("{" +
              "  Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-EjbDescriptor\");" +
              "  jrLogger.debug(\"Adding new chain {} to existing chain {}\", $1, $0);" +
              "  int nMatching = 0;" +
              "  if(!$0.isEmpty()) {" +
              "    for (Iterator it = $1.iterator(); it.hasNext(); ) {" +
              "      EjbInterceptor interceptorToAdd = (EjbInterceptor)it.next();" +
              "      boolean found = false;" +
              "      for (Iterator itExisting = $0.iterator(); itExisting.hasNext(); ) {" +
              "        if (((EjbInterceptor)itExisting.next()).getInterceptorClassName().equals(interceptorToAdd.getInterceptorClassName())) {" +
              "          nMatching++;" +
              "          break;" +
              "        }" +
              "      }" +
              "    }" +
              "  }" +
              "  if(nMatching < $1.size()) {" +
              "    $_ = $proceed($$);" +
              "  } else {" +
              "    jrLogger.info(\"Skipping adding chain {} - already added before\", $1);" +
              "  }" +
              "}");
        }
      }
      });
  }

  private void prepareDependencies(ClassPool cp) throws NotFoundException {
    // If the class is not in the pool, nothing is changed.
    CtClass abstractDescriptor = cp.getOrNull("com.sun.enterprise.deployment.EjbAbstractDescriptor");
    if (abstractDescriptor == null) {
      return;
    }
    // setModifiers replaces the field's whole modifier set with just public.
    abstractDescriptor.getField("remoteBusinessClassNames").setModifiers(Modifier.PUBLIC);
    abstractDescriptor.getField("localBusinessClassNames").setModifiers(Modifier.PUBLIC);
  }
}
