/*
 * Bytecode changes let a GlassFish web services descriptor take part in JRebel reloading through
 * three added interfaces. Each instance gets its own WebServiceHelper, which the deployer
 * instrumentation reaches through getWebServiceHelper. Reinitializing clears endpoint handler
 * chains, restoring delegates to the helper, and addWebService is hooked to record services added
 * while a reload is in progress.
 */
package org.zeroturnaround.jrebel.glassfish.ws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.JrReinitialize;
import org.zeroturnaround.jrebel.core.glassfish.JrRestore;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrWebServicesDescriptor;
import org.zeroturnaround.jrebel.core.glassfish.util.WebServiceUtil;

public class WebServicesDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // add required import packages to use without fully qualified name
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.glassfish.ws");
    
    // jrReinitialize visits each endpoint. It loads the endpoint's servlet class through the
    // bundle's class loader without initializing it, and clears the handler chain only when
    // WebServiceUtil reports no handler chain annotation. A bundle without a class loader gets a
    // warning, an endpoint without a servlet class (such as an EJB endpoint) is only traced, and
    // load errors are logged and skipped.
    ctClass.addInterface(cp.get(JrReinitialize.class.getName()));
    ctClass.addInterface(cp.get(JrRestore.class.getName()));
    // The helper field is final and transient and is built with this descriptor, so each
    // descriptor owns exactly one helper.
    ctClass.addInterface(cp.get(JrWebServicesDescriptor.class.getName()));
    
    // reference to the JRebel's logger
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish\");", ctClass));
    // add WebServiceHelper field and accessor
    ctClass.addField(CtField.make("private final transient WebServiceHelper jrHelper = new WebServiceHelper(this);", ctClass));
    // The deployer's rewritten getWebServices calls use this accessor to register themselves with
    // the helper.
    ctClass.addMethod(CtNewMethod.make("public WebServiceHelper getWebServiceHelper() { " +
        " return jrHelper;" +
        "}", ctClass));
    
    // method for clearing endpoints
    ctClass.addMethod(CtNewMethod.make("private void jrClearEndpoint(WebServiceEndpoint endpoint) { " +
        " ClassLoader cl = getBundleDescriptor().getClassLoader();" +
        " if (cl != null) {" +
        "   String servletImpl = endpoint.getServletImplClass();" +
        "   if (servletImpl != null) {" +
        "     try {" +
        "       Class implClass = Class.forName(servletImpl, false, cl);" +
        "       if (" + WebServiceUtil.class.getName() + ".hasNoHandlerChainAnnotation(implClass)) {" + 
        "         endpoint.getHandlerChain().clear();" +
        "       }" +
        "     } catch (Exception e) {" +
        "       jrLogger.error(e); " +
        "     }" +
        "   } else {" +
        "     jrLogger.trace(\"endpoint {} doesn't have servlet class specified (typical for EJB endpoints)\", endpoint);" +
        "   }" +
        " } " +
        " else {" +
        "   jrLogger.warn(\"Bundle {} doesn't have classloader attached.\", getBundleDescriptor());" +
        " }" +
        "}", ctClass));

    // reinitialize clears the handler chain of every web service endpoint
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() { " +
        " for(Iterator iter = getEndpoints().iterator(); iter.hasNext();) {" +
        "   WebServiceEndpoint next = (WebServiceEndpoint) iter.next();" +
        "   jrClearEndpoint(next);" +
        " }" +
        "}", ctClass));
    
    // jrRestore hands the bundle descriptor to the helper. The addWebService hook runs before the
    // original body and records a service only while GlassFishReloader is reloading and only if
    // webServices does not already contain it, so re-adding a known service stores nothing.
    ctClass.addMethod(CtNewMethod.make("public void jrRestore() { " +
        " jrHelper.jrRestore(getBundleDescriptor());" +
        "}", ctClass));
    
    //save information about web services added during reloading
    ctClass.getDeclaredMethod("addWebService").insertBefore("if (" + GlassFishReloader.class.getName() + ".isReloading() && !webServices.contains($1)) { " +
        "  jrHelper.addWebService($1);" +
      "}");
  }

}
