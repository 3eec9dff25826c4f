/*
 * Rewrites a JAX-RS web endpoint class so it implements JrJaxRsWebEndpoint. Accessors expose its
 * module's class loader, module roots, application class name and linked module info by reading
 * the inherited jaxRsModuleMetaData and endpointInfo fields. The module-roots accessor is built in
 * one of two forms, and the added logger field serves the warning in getJrJaxRsModuleInfo.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.was.jaxrs.JrJaxRsWebEndpoint;

public class JaxRsWebEndpointImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.jaxrs." + "internal");
    cp.importPackage("com.ibm.ws.container.service.annotations");
    cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
    cp.importPackage("com.ibm.wsspi.anno.targets");
    cp.importPackage("com.ibm.ws.jaxrs20.endpoint");
    cp.importPackage("com.ibm.wsspi.webcontainer.webapp");
    cp.importPackage("org.zeroturnaround.jrebel");
    cp.importPackage("org.zeroturnaround.javarebel.was.jaxrs");

    // Selects the form of jrGetModuleRoots. When the check on the jaxRsModuleMetaData field finds
    // getModuleContainer, roots come from the module container URLs; otherwise an empty set is
    // returned.
    boolean wlp = JavassistUtil.hasMethodOnField(ctClass, "jaxRsModuleMetaData", "getModuleContainer", new String[0]);

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    ctClass.addInterface(cp.get(JrJaxRsWebEndpoint.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public ClassLoader jrGetAppContextClassLoader() { return super.jaxRsModuleMetaData.getAppContextClassLoader();}", ctClass));

    if (wlp) {
        ctClass.addMethod(CtNewMethod.make("public Collection jrGetModuleRoots() { return super.jaxRsModuleMetaData.getModuleInfo().getContainer().getURLs();}", ctClass));
    }
    else {
        ctClass.addMethod(CtNewMethod.make("public Collection jrGetModuleRoots() { return Collections.EMPTY_SET;}", ctClass));
    }
    ctClass.addMethod(CtNewMethod.make("public String jrGetAppClassName() { return super.endpointInfo.getAppClassName();}", ctClass));
    // Returns the link that the addEndpointInfo hook on the module info stores. For any other kind
    // of endpoint info it logs a warning and returns null.
    ctClass.addMethod(CtNewMethod.make("public JrJaxRsModuleInfo getJrJaxRsModuleInfo() { " +
                                       " if (super.endpointInfo instanceof JrEndpointInfo) { " +
                                       "   return ((JrEndpointInfo)super.endpointInfo).getJrJaxRsModuleInfo(); " +
                                       " } else {" +
                                       "   jrLogger.warn(\"EndpointInfo {} is not a JrEndpointInfo in {}\", " +
                                       "   super.endpointInfo, this);" +
                                       " } return null; }", ctClass));

    // The cast is unchecked, so an endpoint info that is not a JrEndpointInfo raises
    // ClassCastException here.
    ctClass.addMethod(CtNewMethod.make("public JrEndpointInfo getJrEndpointInfo() { " +
                                       " return (JrEndpointInfo)super.endpointInfo; }", ctClass));

    // When the class only inherits setEndpointInfoAddress, a public override that forwards to
    // super is added, so the method is declared on this class.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "setEndpointInfoAddress")) {
      ctClass.addMethod(CtNewMethod.make("public void setEndpointInfoAddress(String address) { " +
                                         "  super.setEndpointInfoAddress(address); }", ctClass));
    }
  }
}
