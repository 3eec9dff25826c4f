/*
 * Rewrites the JAX-RS endpoint publisher so each servlet config it sets up registers itself with a
 * JrIBMRestServlet, and adds jrPublish(Object, Object) so endpoints can be republished later.
 * publish is instrumented first, and that pass also records whether publish calls
 * getDeployedModule. If it does not, jrPublish just calls publish. If it does, a copy of publish
 * with an extra deployed-module parameter is added; its getDeployedModule calls fall back to that
 * parameter when their target is null, and jrPublish fetches the module from the web app before
 * calling the copy.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.cbp;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.websphere.JrWebAppImpl;
import org.zeroturnaround.jrebel.websphere.jaxrs.JrJaxRsWebEndpointPublisher;

public class JaxRsWebEndpointPublisherCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
    cp.importPackage("com.ibm.ws.jaxrs20.endpoint.JaxRsPublisherContext");
    cp.importPackage("com.ibm.ws.jaxrs20.metadata.EndpointInfo");
    cp.importPackage("com.ibm.ws.webcontainer.webapp.WebAppConfigurationImpl");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.jaxrs.internal");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.was.jaxrs");
    cp.importPackage(JrWebAppImpl.class.getName());

    ctClass.addInterface(cp.get(JrJaxRsWebEndpointPublisher.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // A final holder lets the anonymous editor report back. edit runs during instrument, so the
    // flag is settled before it is read.
    final AtomicBoolean requiresDeployedModule = new AtomicBoolean(false);
    final CtMethod publish = ctClass.getDeclaredMethod("publish");
    publish.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getDeployedModule".equals(m.getMethodName())) {
          requiresDeployedModule.set(true);
        } else if ("setServlet".equals(m.getMethodName())) {
          // $0 is the call target and $1 the servlet. The original setServlet runs first; then the
          // config is registered with the servlet, or a warning is logged when either side has
          // another type.
          m.replace("{ " +
                    " $_ = $proceed($$); " +
                    " if ($1 instanceof JrIBMRestServlet && $0 instanceof IServletConfig) { " +
                    "   ((JrIBMRestServlet)$1).jrRegister($0); " +
                    " } else { " +
                    "   jrLogger.warn(\"Could not register servlet config {} with IBMRestServlet {}\", $0, $1); " +
                    " }" +
                    "}");
        }
      }
    });
    // Runs after instrument, so a copy made from publish already contains the setServlet hook.
    JaxRsWebEndpointPublisherCBP.this.implementJrPublish(cp, ctClass, publish, requiresDeployedModule.get());
  }

  private void implementJrPublish(ClassPool cp, CtClass ctClass, CtMethod publish, boolean requiresDeployedModule) throws CannotCompileException, NotFoundException {
    if (!requiresDeployedModule) {
      // We keep thing simple in that case
      ctClass.addMethod(CtNewMethod.make("public void jrPublish(Object endPointInfo, Object context) { "
                                         + " publish((EndpointInfo) endPointInfo, (JaxRsPublisherContext) context);"
                                         + "}",
                                         ctClass));
    } else {
      // Example: publish(EndpointInfo, JaxRsPublisherContext) becomes jrPublish with a third
      // Object parameter, so the parameter count is 3 and the inserted line stores $3 in
      // jrDeployedModule.
      final CtMethod modifiedPublish = CtNewMethod.copy(publish, "jrPublish", ctClass, null);
      modifiedPublish.addParameter(cp.get(Object.class.getName()));
      modifiedPublish.addLocalVariable("jrDeployedModule", cp.get("com.ibm.ws.runtime.deploy.DeployedModule"));
      modifiedPublish.insertBefore("jrDeployedModule = (com.ibm.ws.runtime.deploy.DeployedModule) $" +
                                   modifiedPublish.getParameterTypes().length +
                                   ";");

      modifiedPublish.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Only getDeployedModule calls whose class is com.ibm.ws.wscontainer.DeployedModule are
          // rewritten, unlike the first pass, which flags that method name on any class.
          if ("getDeployedModule".equals(m.getMethodName())
              && "com.ibm.ws.wscontainer.DeployedModule".equals(m.getClassName())) {
            m.replace("{ " +
                      " if ($0 == null) { " +
                      "   $_ = jrDeployedModule; " +
                      " } " +
                      " else { " +
                      "   $_ = $proceed($$); " +
                      " }" +
                      "}");
          }
        }
      });
      ctClass.addMethod(modifiedPublish);
      // Overload resolution keeps the two methods apart: the three-argument jrPublish is the copy,
      // and this two-argument one is the entry point. When the context holds a
      // WebAppConfigurationImpl, its web app is cast to JrWebAppImpl to get the deployed module. A
      // missing module is logged with a new Throwable for its stack trace and nothing is
      // published. Any other configuration falls back to plain publish.
      ctClass.addMethod(CtNewMethod.make("public void jrPublish(Object endPointInfo, Object context) { "
                                         + " JaxRsPublisherContext jaxRsContext = (JaxRsPublisherContext) context; "
                                         + " Object webAppConfig = jaxRsContext.getAttribute(\"webAppConfig\"); "
                                         + " if (webAppConfig != null && webAppConfig instanceof WebAppConfigurationImpl) { "
                                         + "   WebAppConfigurationImpl webAppConfImpl = (WebAppConfigurationImpl) webAppConfig; "
                                         + "   JrWebAppImpl jrWebApp = (JrWebAppImpl) webAppConfImpl.getWebApp(); "
                                         + "   Object deployedModule = jrWebApp.jrGetDeployedModule(); "
                                         + "   if (deployedModule == null) { "
                                         + "     jrLogger.error(\"Unable to publish due to missing deployed module\", new Throwable()); "
                                         + "     return; "
                                         + "   }"
                                         + "   jrPublish((EndpointInfo) endPointInfo, jaxRsContext, deployedModule); "
                                         + " } else { "
                                         + "   publish((EndpointInfo) endPointInfo, jaxRsContext); "
                                         + " }"
                                         + "}",
                                         ctClass));
    }
  }
}
