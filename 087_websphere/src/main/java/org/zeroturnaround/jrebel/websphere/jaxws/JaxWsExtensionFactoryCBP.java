/*
 * Rewrites the WebSphere Liberty JAX-WS extension factory class so that it implements
 * JrJaxWsExtensionFactory and carries a jrRecreateExtensionProcessor method that refreshes a web
 * module's endpoints. The process method first registers package imports so that the Java source
 * compiled by Javassist can use simple names. It then adds supporting methods, and only then
 * compiles the main method that calls them. Two code variants depend on whether optional server
 * classes exist, and the caching policy keys on the same two classes so that cached bytecode
 * matches the variant that was generated.
 */
package org.zeroturnaround.jrebel.websphere.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes the JAX-WS extension factory implement {@link JrJaxWsExtensionFactory}, adding "jrRecreateExtensionProcessor"
 * that reloads the endpoint classes, rebuilds the module info and republishes or re-initializes the endpoints.
 * @see JrJaxWsExtensionFactory
 */
public class JaxWsExtensionFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Compiles and adds all generated code into ctClass; the order of steps matters because
   * CtMethod.make compiles source at once, so every name and method a body refers to must already
   * resolve.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist's compiler resolves only the simple names it has imports for; each package here
    // supplies types named in the generated bodies, such as IServletContext, JaxWsModuleMetaData,
    // Container and WebAnnotations.
    cp.importPackage("java.util");
    cp.importPackage("javax.servlet");
    cp.importPackage("jakarta.servlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.jaxws");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.wlp");
    cp.importPackage("com.ibm.ws.container.service.annotations");
    cp.importPackage("com.ibm.ws.jaxws.endpoint");
    cp.importPackage("com.ibm.ws.jaxws.metadata");
    cp.importPackage("com.ibm.ws.jaxws.metadata.builder");
    cp.importPackage("com.ibm.ws.jaxws.support");
    cp.importPackage("com.ibm.ws.jaxws.utils");
    cp.importPackage("com.ibm.ws.webcontainer.webapp");
    cp.importPackage("com.ibm.ws.webcontainer.osgi.webapp");
    cp.importPackage("com.ibm.wsspi.adaptable.module");
    cp.importPackage("com.ibm.wsspi.webcontainer.collaborator");
    cp.importPackage("com.ibm.wsspi.webcontainer.metadata");
    cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
    cp.importPackage("com.ibm.wsspi.webcontainer.webapp");
    cp.importPackage("com.ibm.ws.container.service.annocache");
    
    // Adds further imports taken from the class being processed, alongside the fixed list above.
    JavassistUtil.importUsedPackage(cp, ctClass);
    
    // Both helpers must exist before the main method is compiled, since its body calls
    // getCollaboratorHelper and getMetaData.
    addHelperStub(cp);
    implementGetMetaData(cp, ctClass);
    // Picks the statement that obtains WebAnnotations: a static helper call when
    // AnnotationsBetaHelper exists in the pool, else an adapt call on the container; each variant
    // ends in a semicolon because it is spliced in as a whole statement.
    String getWebAnnotations = cp.getOrNull("com.ibm.ws.container.service.annocache.AnnotationsBetaHelper") != null ? //
        "AnnotationsBetaHelper.getWebAnnotations(container);" : "(WebAnnotations)container.adapt(WebAnnotations.class);";
    // The generated method reloads every endpoint implementation class through the module's class
    // loader and rebuilds the module info when it is a JrJaxWsModuleInfo. Only for a
    // RebelContainer does it then build a publisher context and walk the endpoint infos. An
    // endpoint without a servlet name uses its implementation class name; if the web app config
    // has no servlet for that name, the endpoint is published as new, otherwise the existing
    // servlet gets the new endpoint info and is initialized again.
    ctClass.addInterface(cp.get(JrJaxWsExtensionFactory.class.getName()));
    //@formatter:off    
    ctClass.addMethod(CtMethod.make(""
        + "public void jrRecreateExtensionProcessor(Object servletContextObj) {"
        + "  IServletContext servletContext = (IServletContext) servletContextObj;"
        + "  JaxWsModuleMetaData jaxWsModuleMetaData = JaxWsMetaDataManager.getJaxWsModuleMetaData(getMetaData(servletContext));"
        + "  if (jaxWsModuleMetaData == null) return null;"
        + "  Container container = servletContext.getModuleContainer();"
        + "  JaxWsModuleInfo jaxWsModuleInfo = (JaxWsModuleInfo) container.adapt(JaxWsModuleInfo.class);"
        
        + "  Set serviceClasses = jaxWsModuleInfo.getEndpointImplBeanClassNames();"
        + "  for (Iterator it = serviceClasses.iterator(); it.hasNext(); ) {"
        // reload endpoint classes
        + "    ReloaderFactory.getInstance().checkAndReload(jaxWsModuleMetaData.getModuleInfo().getClassLoader().loadClass((String) it.next()));"
        + "  }"
        + "  if (jaxWsModuleInfo instanceof JrJaxWsModuleInfo) ((JrJaxWsModuleInfo) jaxWsModuleInfo).jrRebuild();"
        + "  if (container instanceof RebelContainer) {"
        + "    LoggerFactory.getLogger(\"WebSphere\").info(\"JaxWsModuleInfo rebuilt, endpoints: \" + jaxWsModuleInfo.getEndpointNames());"
            // build context & publisher   
        + "    JaxWsPublisherContext publisherContext = new JaxWsPublisherContext(jaxWsModuleMetaData, container, JaxWsUtils.getWebModuleInfo(container));"
        + "    publisherContext.setAttribute(\"SERVLET_CONTEXT\", servletContext);"
        + "    WebApp webApp = (WebApp)servletContext;"
        + "    publisherContext.setAttribute(\"NAMESPACE_COLLABORATOR\", webApp.getCollaboratorHelper().getWebAppNameSpaceCollaborator());"
        + "    WebAnnotations webAnnotations = " + getWebAnnotations
        + "    publisherContext.setAttribute(\"ENDPOINT_INFO_BUILDER_CONTEXT\", new EndpointInfoBuilderContext(webAnnotations.getInfoStore(), container));"
            // publish
        + "    EndpointPublisher endpointPublisher = ((EndpointPublisherManager)this.endpointPublisherManagerRef.getServiceWithException()).getEndpointPublisher(\"WEB\");"
        + "    WebAppConfig webAppConfig = container.adapt(WebAppConfig.class);"
        + "    Iterator it = jaxWsModuleInfo.getEndpointInfos().iterator();"
        + "    while(it.hasNext()) {"
        + "      EndpointInfo endpointInfo = (EndpointInfo) it.next();"
        + "      String servletName = endpointInfo.getServletName();"
        + "      if (servletName == null) {"
        + "         servletName = endpointInfo.getImplBeanClassName();"
        + "      }"
        + "      IServletConfig sconfig = webAppConfig.getServletInfo(servletName);"
        + "      if (sconfig == null) {"
        + "        endpointPublisher.publish(endpointInfo, publisherContext);"
        + "      } else {"   
        + "        Servlet servlet = sconfig.getServlet();"
        + "        if (servlet instanceof JrLibertyJaxWsServlet){"
        + "          ((JrLibertyJaxWsServlet) servlet).setWsEndpointInfo(endpointInfo);"
        + "        }"
        + "        servlet.init(sconfig);"
        + "      }"
        + "    }"
        + "  }"
        + "}",
        ctClass));
    //@formatter:on
  }

  /**
   * Adds a private static getMetaData whose body depends on the server: when WebAppConfigExtended
   * is present, the config is cast to it before getMetaData is called, otherwise getMetaData is
   * called on the config directly.
   */
  private void implementGetMetaData(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    if (JavassistUtil.hasClass(cp, "com.ibm.ws.webcontainer.webapp.WebAppConfigExtended")) {
      //@formatter:off
      ctClass.addMethod(CtMethod.make(
          "private static WebModuleMetaData getMetaData(IServletContext servletContext) {"
          + "  return ((WebAppConfigExtended) servletContext.getWebAppConfig()).getMetaData();"
          + "}", ctClass));
      //@formatter:on
    } else {
      //@formatter:off
      ctClass.addMethod(CtMethod.make(
          "private static WebModuleMetaData getMetaData(IServletContext servletContext) {"
          + "  return servletContext.getWebAppConfig().getMetaData();"
          + "}",
          ctClass));
      //@formatter:on
    }
  }

  /**
   * Adds a public getCollaboratorHelper that returns null to the pool's copy of the OSGi WebApp
   * class, so that the call on WebApp in the generated method has a method to resolve against when
   * it is compiled.
   */
  private void addHelperStub(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass osgiWebapp = cp.get("com.ibm.ws.webcontainer.osgi.webapp.WebApp");
    osgiWebapp.addMethod(CtMethod.make(
        "public ICollaboratorHelper getCollaboratorHelper() {"
        + "  return null;"
        + "}",
        osgiWebapp));
  }

  /**
   * Cached output stays valid only while the presence of these two classes is unchanged, since
   * they alone choose between the generated variants in process and implementGetMetaData.
   */
  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnClasses(cp,
        "com.ibm.ws.webcontainer.webapp.WebAppConfigExtended",
        "com.ibm.ws.container.service.annocache.AnnotationsBetaHelper");
  }

}
