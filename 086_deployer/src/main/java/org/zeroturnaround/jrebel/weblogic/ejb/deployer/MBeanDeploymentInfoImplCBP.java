/*
 * Patches a WebLogic EJB deployment-info class at load time, but only when
 * WeblogicUtil.isWeblogic10 returns true. It makes the class implement JrDeploymentInfo and adds
 * jrReinitialize, which reruns the class's own initialize methods. It also rewrites
 * initializeBeanInfos so that, while a redeploy is active, beans that already have an entry in
 * m_beanInfos are not initialized again.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

public class MBeanDeploymentInfoImplCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ct_) throws Exception {

        // Returns with the class left untouched when the check fails, so nothing below runs.
        if (!WeblogicUtil.isWeblogic10(cp)) return;

        CtClass deploymentInfoClass = cp.get(JrDeploymentInfo.class.getName());
        ct_.addInterface(deploymentInfoClass);

        // WebLogic 12c initializers take no descriptor arguments
        CtMethod initRolesMethod = ct_.getDeclaredMethod("initializeRoles");
        // The signature variant is judged only from initializeRoles; every other initializer named
        // in the generated source is assumed to take the same arguments. With parameters present,
        // each call gets this.ejbDescriptor, and initializeBeanInfos also gets this.m_classLoader.
        boolean is12cVersion = initRolesMethod.getParameterTypes().length == 0;
        String descriptorParam = is12cVersion ? "" : "this.ejbDescriptor";
        String src = "public void jrReinitialize() {" +
                "  initializeRoles(" + descriptorParam + ");" +
                "  initializeJarScopedRunAsRoles(" + descriptorParam + ");" +
                "  initializeBeanInfos(" + (is12cVersion ?
                "" : "this.ejbDescriptor, this.m_classLoader")+ ");" +
                "  initializeMethodPermissions(" + descriptorParam + ");" +
                "  initializeTransactionAttribute(" + descriptorParam + ");" +
                "  initializeTransactionLevels(" + descriptorParam + ");" +
                "  initializeIdempotentMethods(" + descriptorParam + ");" +
                "  initializeRetryMethodsOnRollback(" + descriptorParam + ");" +
                "  initializeExcludedMethods(" + descriptorParam + ");" +
                "  initializeMessageDestinations(" + descriptorParam + ");" +
                "  initializeApplicationExceptions(" + descriptorParam + ");" +
                "  setupRelationsForEJBAndInterceptors(" + descriptorParam + ");" +
                "}";
        // The source is compiled against ct_. A call whose name or argument list doesn't match a
        // declared method makes this throw CannotCompileException, which ends process.
        CtMethod method = CtNewMethod.make(src, ct_);
        ct_.addMethod(method);
        // These imports let the unqualified List, ArrayList, Arrays, Iterator and
        // EnterpriseBeanBean in the replacement snippet resolve. They must be registered before
        // instrument, because the snippet is compiled during the replace call.
        cp.importPackage("java.util");
        cp.importPackage("weblogic.j2ee.descriptor");
        // During redeploy, skip beans whose bean infos already exist
        ct_.getDeclaredMethod("initializeBeanInfos").instrument(
                new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        // Only getEnterpriseBeans calls are replaced, and $proceed($$) still
                        // performs the original call. For example, with beans A, B and C where A
                        // already has an entry in m_beanInfos, the caller receives [B, C]. When no
                        // redeploy is active, the original array is passed through unchanged.
                        if ("getEnterpriseBeans".equals(m.getMethodName())) {
                            m.replace(
                                    "{ " +
                                            " if (" + WeblogicUtil.class.getName() + ".isRedeployActive()) {" +
                                            "    List list = new ArrayList(Arrays.asList($proceed($$)));" +
                                            "    for (Iterator i = list.iterator(); i.hasNext(); ) {" +
                                            "      EnterpriseBeanBean eb = (EnterpriseBeanBean) i.next();" +
                                            "      if (m_beanInfos.get(eb.getEjbName()) != null) {" +
                                            "        i.remove();" +
                                            "      }" +
                                            "    }" +
                                            "    $_ = (EnterpriseBeanBean[])list.toArray(new EnterpriseBeanBean[list.size()]);" +
                                            "  }" +
                                            "  else {" +
                                            "    $_ = $proceed($$);" +
                                            "  }" +
                                            "}");
                        }
                    }
                }
        );
    }
}
