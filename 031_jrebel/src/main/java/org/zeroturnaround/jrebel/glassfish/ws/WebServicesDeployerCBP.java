/*
 * Generated bytecode makes GlassFish's web services deployer class implement JrWebServicesDeployer
 * and registers each instance with the descriptors it reads. process first adds short-name imports
 * to the class pool, then adds a logger and the jrDeployWebService method, then rewrites
 * getWebServices calls. The rewritten calls pass the deployer to the WebServiceHelper of any
 * descriptor made to implement JrWebServicesDescriptor, which WebServicesDescriptorCBP does.
 */
package org.zeroturnaround.jrebel.glassfish.ws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrWebServicesDeployer;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrWebServicesDescriptor;

/**
 * Provides JRebel's WebServiceDeployer implementation.
 */
public class WebServicesDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected Java source strings are compiled against this pool, so these imports let them
    // use short names such as WebService, Iterator and Logger.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.glassfish.webservices");
    cp.importPackage("java.util");
    // This imports the single class URL, which the generated method uses for the final WSDL
    // address.
    cp.importPackage("java.net.URL");

    implementJrWebServiceDeployer(cp, cl, ctClass);
    // This runs after the interface is added, so the `this` that the rewritten calls hand to
    // setWebServicesDeployer is already a JrWebServicesDeployer.
    saveDeployer(cp, ctClass);
  }

  /**
   * The generated jrDeployWebService acts only when the bundle is a WebBundleDescriptor and
   * ignores other bundles. It sets the context class loader to the bundle's loader and restores
   * the old one in finally, even when deployment throws. A service is processed when it has no
   * file publishing, and also only when it is JAX-WS based if WsUtil declares isJAXWSbasedService;
   * otherwise the check is left out. For each endpoint, it builds the final WSDL URL from the DAS
   * web server root, secure or not. Every service reference with a matching service name and
   * namespace gets that URL plus "?WSDL". doWebServiceDeployment then runs for the bundle.
   */
  private void implementJrWebServiceDeployer(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {

    //create logger
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-WebModule\");", ctClass));

    //add JrWebServicesDeployer interface
    ctClass.addInterface(cp.get(JrWebServicesDeployer.class.getName()));

    // use the JAX-WS check only when WsUtil provides it
    String jaxwsInitialization = JavassistUtil.hasDeclaredMethod(cp, "org.glassfish.webservices.WsUtil", "isJAXWSbasedService")? "wsUtil.isJAXWSbasedService(webService) && " : "";

    // add jrDeployWebService required by JrWebServicesDeployer interface
    ctClass.addMethod(CtNewMethod.make("public void jrDeployWebService(Object webServiceObject, Object bundle) {" +
      "  if (bundle instanceof WebBundleDescriptor) {\n" +
      "    WsUtil wsUtil = new WsUtil();\n" +
      "    ClassLoader oldCl = Thread.currentThread().getContextClassLoader();\n" +
      "    Thread.currentThread().setContextClassLoader(((BundleDescriptor)bundle).getClassLoader());\n" +
      "    try {\n" +
      "    WebService webService = (WebService) webServiceObject;" +
      "    jrLogger.info(\"Deploying new web service {} \", webService); \n" +
      "    if (" + jaxwsInitialization + "(!webService.hasFilePublishing())) {\n" +
      "      for(Iterator iter =  webService.getEndpoints().iterator(); iter.hasNext();) {\n" +
      "        WebServiceEndpoint  wsep = (WebServiceEndpoint) iter.next();\n" +
      //generate Wsdl URL
      "        URL finalWsdlURL = wsep.composeFinalWsdlUrl(wsUtil.getWebServerInfoForDAS().getWebServerRootURL(wsep.isSecure()));\n" +
      //update all references to this bean from the other modules
      "        for(Iterator iter = ((JndiNameEnvironment)bundle).getServiceReferenceDescriptors().iterator(); iter.hasNext();) {\n" +
      "          ServiceReferenceDescriptor srd = (ServiceReferenceDescriptor) iter.next();\n" +
      "          if (srd.getServiceName().equals(wsep.getServiceName())\n" +
      "               && srd.getServiceNamespaceUri().equals(wsep.getWsdlService().getNamespaceURI())) {\n" +
      "            srd.setWsdlFileUri(finalWsdlURL.toExternalForm() + \"?WSDL\");\n" +
      "          }\n" +
      "        }\n" +
      "      }\n" +
      "    }\n" +
      "    doWebServiceDeployment((WebBundleDescriptor) bundle); \n" +
      "    } finally {\n" +
      "    Thread.currentThread().setContextClassLoader(oldCl); \n" + 
      "    }\n" +
      "  }" +
      "}"
                , ctClass));
  }


  /**
   * Each getWebServices call inside the chosen methods still returns the original result
   * unchanged. When that result implements JrWebServicesDescriptor, the call also stores this
   * deployer in the descriptor's helper, so every descriptor read here learns which deployer owns
   * it.
   */
  private void saveDeployer(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // intercept deployment descriptor and save deployer instance
    ExprEditor saveDeployer = new JavassistUtil.MethodCallReplaceEditor("getWebServices", 
    		"{ " +
    		"  $_ = $proceed($$); " +
    		" if ($_ instanceof " + JrWebServicesDescriptor.class.getName() + ")" + 
    		"     ((" + JrWebServicesDescriptor.class.getName() + ")$_).getWebServiceHelper().setWebServicesDeployer(this); " + 
    		"}"
    		);
    try {
      // getWebServiceDescriptors is instrumented when the class declares it. If it does not, the
      // NotFoundException switches to the fallback.
      ctClass.getDeclaredMethod("getWebServiceDescriptors").instrument(saveDeployer);
    } catch (NotFoundException nfe) {
      // no getWebServiceDescriptors, instrument the deployment methods instead
      ctClass.getDeclaredMethod("doWebServiceDeployment", cp.get(new String[] {"com.sun.enterprise.deployment.WebBundleDescriptor"})).instrument(saveDeployer);
      // If the fallback methods are also absent, their NotFoundException leaves process uncaught.
      ctClass.getDeclaredMethod("prepare").instrument(saveDeployer);
    }
}

  

}
