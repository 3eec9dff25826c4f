/*
 * Rewrites a WebSphere component name space configuration type so that reference lookups can come
 * from a deployed module's deployment descriptor. On an interface, only an abstract setModule is
 * declared. On a class, setModule stores the module, and refs() returns its descriptor when that
 * is a JNDIEnvRefsGroup. Eight getters, plus getJNDIEnvironmentRefs when present, answer from that
 * descriptor first. When no module is set, or the descriptor has another type, refs() returns null
 * and each method runs its own original code.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ComponentNameSpaceConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("org.eclipse.jst.j2ee.common");

    // For an interface, only the abstract method is declared. The field and method bodies below
    // are skipped, since an interface cannot hold an instance field.
    if(ctClass.isInterface()) {
      ctClass.addMethod(CtMethod.make("public void setModule(DeployedModule module);", ctClass));
      return;
    }

    // volatile makes a module set on one thread visible to another thread that later calls the
    // getters.
    ctClass.addField(CtField.make("private volatile DeployedModule module;", ctClass));
    ctClass.addMethod(CtMethod.make(
        "public void setModule(DeployedModule module) {" +
        "  this.module = module;" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make(
        "private JNDIEnvRefsGroup refs() {" +
        "  if (module == null)" +
        "    return null;" +
        "  Object desc = module.getDeploymentDescriptor();" +
        "  if (desc instanceof JNDIEnvRefsGroup)" +
        "    return (JNDIEnvRefsGroup) desc;" +
        "  return null;" +
        "}", ctClass));

    // Each pair maps this class's getter to the JNDIEnvRefsGroup getter for the same references,
    // whose name may differ, for example getMsgDestRefs to getMessageDestinationRefs.
    delegateToRefsGroup(ctClass, "getResourceRefs", "getResourceRefs");
    delegateToRefsGroup(ctClass, "getEJBRefs", "getEjbRefs");
    delegateToRefsGroup(ctClass, "getResourceEnvRefs", "getResourceEnvRefs");
    delegateToRefsGroup(ctClass, "getPersistenceContextRefs", "getPersistenceContextRefs");
    delegateToRefsGroup(ctClass, "getPersistenceUnitRefs", "getPersistenceUnitRefs");
    delegateToRefsGroup(ctClass, "getEJBLocalRefs", "getEjbLocalRefs");
    delegateToRefsGroup(ctClass, "getMsgDestRefs", "getMessageDestinationRefs");
    delegateToRefsGroup(ctClass, "getWebServiceRefs", "getServiceRefs");

    // This helper yields null when the method is absent, as the check below relies on, so this
    // edit is optional.
    CtMethod getJNDIEnvironmentRefs = JavassistUtil.getDeclaredMethod(ctClass, "getJNDIEnvironmentRefs");

    if(getJNDIEnvironmentRefs != null) {
      // __ref is filled once at method entry. Each later read of ivEJBRefs or ivEJBLocalRefs then
      // returns the descriptor's list, falling back to the field when __ref is null.
      getJNDIEnvironmentRefs.addLocalVariable("__ref", cp.get("org.eclipse.jst.j2ee.common.JNDIEnvRefsGroup"));
      getJNDIEnvironmentRefs.insertBefore("__ref = refs();");

      getJNDIEnvironmentRefs.instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          String fieldName = f.getFieldName();
          if(f.isReader() && "ivEJBRefs".equals(fieldName)) {
            f.replace(
                "if (__ref != null) {" +
                "  $_ = __ref.getEjbRefs();" +
                "} else {" +
                "  $_ = $proceed($$);" +
                "}");
          } else if(f.isReader() && "ivEJBLocalRefs".equals(fieldName)){
            f.replace(
                "if (__ref != null) {" +
                "  $_ = __ref.getEjbLocalRefs();" +
                "} else {" +
                "  $_ = $proceed($$);" +
                "}");
          }
        }
      });
    }
  }
  
  /**
   * Prepends an early return of the descriptor's value, so the original body runs only when refs()
   * is null. If from is not declared, getDeclaredMethod throws NotFoundException and process
   * stops.
   */
  private void delegateToRefsGroup(CtClass ctClass, String from, String to)
      throws CannotCompileException, NotFoundException
  {
    CtMethod method = ctClass.getDeclaredMethod(from);
    method.insertBefore("JNDIEnvRefsGroup r = refs();" +
        "if (r != null) return r."+to+"();");
  }
}
