/*
 * Makes seven descriptor fields public and non-final so outside code can read or reassign them. It
 * also changes addMethodLevelChain so that an interceptor chain is appended only when it brings at
 * least one interceptor class name not already in the target list.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EjbBeanDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Each listed field goes through modifyField; the names must match declared fields of the
    // patched class.
    modifyField(ctClass, "localBusinessClassNames");
    modifyField(ctClass, "remoteBusinessClassNames");
    modifyField(ctClass, "timerSchedules");
    modifyField(ctClass, "ejbReferences");
    modifyField(ctClass, "methodPermissionsFromDD");
    modifyField(ctClass, "permissionedMethodsByPermission");
    modifyField(ctClass, "styledMethodDescriptors");

    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");


    // n counts the interceptors of the new chain $1 whose class name already appears in $0, and
    // the whole chain is added only while n < $1.size(). Example: $0 [A,B] with $1 [B,C] gives n=1
    // < 2, so both B and C are appended; $1 [A,B] gives n=2 and is skipped. An empty $0 keeps n at
    // 0, so a non-empty chain is added, while an empty $1 (0 < 0 false) is always skipped. $1
    // [A,A] against [A] gives n=2 and is skipped.
    ctClass.getDeclaredMethod("addMethodLevelChain").instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("addAll".equals(m.getMethodName())) {
          m.replace(
              "{" +
              "  Logger log = LoggerFactory.getLogger(\"GlassFish-EjbDescriptor\");" +
              "  log.debug(\"Adding new chain {} to existing chain {}\", $1, $0);" +
              "  int n = 0;" +
              "  if (!$0.isEmpty()) {" +
              "    for (Iterator it1 = $1.iterator(); it1.hasNext(); ) {" +
              "      EjbInterceptor i = (EjbInterceptor) it1.next();" +
              "      for (Iterator it0 = $0.iterator(); it0.hasNext(); ) {" +
              "        if (((EjbInterceptor) it0.next()).getInterceptorClassName().equals(i.getInterceptorClassName())) {" +
              "          n++;" +
              "          break;" +
              "        }" +
              "      }" +
              "    }" +
              "  }" +
              "  if (n < $1.size()) {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "  else {" +
              "    log.info(\"Skipping adding chain {} - already added before\", $1);" +
              "  }" +
              "}");
        }
      }

    });
  }

  /**
   * Applies both changes to one field: public access, and removal of final so the field can be
   * reassigned.
   */
  private void modifyField(CtClass ctClass, String field) {
    JavassistUtil.makeFieldPublic(ctClass, field);
    JavassistUtil.removeFinalModifer(ctClass, field);
  }

}
