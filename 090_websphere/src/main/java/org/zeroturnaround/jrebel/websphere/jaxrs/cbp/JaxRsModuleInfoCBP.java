/*
 * Rewrites a JAX-RS module info class at load time with Javassist so it can take part in
 * reloading. It adds fields for a builder, a reloader helper, module metadata, an endpoint
 * publisher and its context, and makes the class implement JrJaxRsModuleInfo. Each constructor
 * that calls super creates the reloader, which later receives metadata through
 * jrSetJaxRsModuleMetaData and endpoints through registerJrJaxRsWebEndpoint. A hook on
 * addEndpointInfo links each JrEndpointInfo back to this module info. The stored publisher and
 * context let jrPublishEndpoint republish endpoints and, in the WAS variant, let reloadWebapp
 * merge servlets.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.was.jaxrs.JrJaxRsModuleInfo;
import org.zeroturnaround.jrebel.websphere.jaxrs.JrJaxRsWebEndpointPublisher;

public class JaxRsModuleInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    // These imports let the source strings below use short type names; without them the injected
    // code would not compile.
    cp.importPackage("com.ibm.ws.jaxrs20.metadata");
    cp.importPackage("com.ibm.ws.jaxrs20.endpoint");
    cp.importPackage("com.ibm.ws.jaxrs20.api");
    cp.importPackage("com.ibm.wsspi.webcontainer.webapp");
    cp.importPackage("com.ibm.ws.webcontainer.webapp");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.jaxrs.internal");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel");
    cp.importPackage("org.zeroturnaround.javarebel.was.jaxrs");
    cp.importPackage("java.util");
    cp.importPackage(JrJaxRsWebEndpointPublisher.class.getName());

    // Picks between two variants of the injected code. When the class directly implements
    // ComponentMetaData, module roots are left null and reloadWebapp merges servlets; otherwise
    // roots come from the module container and reloadWebapp does nothing.
    boolean isWAS = isWAS(ctClass);

    ctClass.addField(CtField.make("private JrJaxRsModuleInfoBuilder jrInfoBuilder = null;", ctClass));
    ctClass.addField(CtField.make("private JrJaxRsModuleInfoReloader jrModuleHelper = null;", ctClass));
    ctClass.addField(CtField.make("private JaxRsModuleMetaData  jrJaxRsModuleMetaData = null;", ctClass));
    ctClass.addField(CtField.make("private EndpointPublisher  jrEndpointPublisher = null;", ctClass));
    ctClass.addField(CtField.make("private JaxRsPublisherContext  jrPublisherContext = null;", ctClass));

    ctClass.addInterface(cp.get(JrJaxRsModuleInfo.class.getName()));

    // Only constructors that call super get the hook. A constructor that delegates to this(...)
    // ends up in one of those, so the reloader is created once per instance.
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      if (ctor.callsSuper()) {
        ctor.insertAfter("jrModuleHelper = new JrJaxRsModuleInfoReloader((JrJaxRsModuleInfo)this);");
      }
    }

    ctClass.addMethod(CtNewMethod.make("public void setJrJaxRsModuleInfoBuilder(JrJaxRsModuleInfoBuilder builder) { "
                                       + " this.jrInfoBuilder = builder;" +
                                       "}",
                                       ctClass));
    ctClass.addMethod(CtNewMethod.make("public JrJaxRsModuleInfoBuilder getJrJaxRsModuleInfoBuilder() { "
                                       + " return this.jrInfoBuilder;" +
                                       "}",
                                       ctClass));
    // Hands the endpoint to the reloader together with the module's class loader, so
    // jrSetJaxRsModuleMetaData must have run first or jrJaxRsModuleMetaData is still null.
    ctClass.addMethod(CtNewMethod.make("public void registerJrJaxRsWebEndpoint(Object servletContext, String servletName, JrJaxRsWebEndpoint endpoint, Object servletConfig, JrIBMRestServlet servlet) { "
                                       + " jrModuleHelper.registerJrJaxRsWebEndpoint(servletContext, servletName, endpoint, jrJaxRsModuleMetaData.getAppContextClassLoader(), servletConfig, servlet);" +
                                       "}",
                                       ctClass));
    // Stores the metadata and starts the module watchers. In the WAS variant urls stays null,
    // because the container URL lookup is not compiled in.
    ctClass.addMethod(CtNewMethod.make("public void jrSetJaxRsModuleMetaData(Object jaxRsModuleMetaData) { "
                                       + " jrJaxRsModuleMetaData = (JaxRsModuleMetaData)jaxRsModuleMetaData; "
                                       + " Collection urls = null;" + (isWAS ? "": " urls = jrJaxRsModuleMetaData.getModuleInfo().getContainer().getURLs();") + " jrModuleHelper.initModuleWatchers(jrJaxRsModuleMetaData.getAppContextClassLoader(), urls);" +
                                       "}",
                                       ctClass));

    // $2 is the second argument of addEndpointInfo. After the original body runs, a JrEndpointInfo
    // gets a link back to this object, which getJrJaxRsModuleInfo on the rewritten endpoint later
    // reads.
    ctClass.getDeclaredMethod("addEndpointInfo").insertAfter("{ " +
                                                             " if ($2 instanceof JrEndpointInfo) { " +
                                                             "   ((JrEndpointInfo)$2).setJrJaxRsModuleInfo((JrJaxRsModuleInfo)this); " +
                                                             " } " +
                                                             "}");

    ctClass.addMethod(CtNewMethod.make("public void jrStorePublisherAndContext(Object publisher, Object context) { "
                                       + " jrEndpointPublisher = (EndpointPublisher)publisher; "
                                       + " jrPublisherContext = (JaxRsPublisherContext)context; "
                                       + "}",
                                       ctClass));

    // Does nothing until jrStorePublisherAndContext has stored both values. A publisher rewritten
    // to implement JrJaxRsWebEndpointPublisher goes through jrPublish; any other publisher goes
    // through its plain publish.
    ctClass.addMethod(CtNewMethod.make("public void jrPublishEndpoint(Object endpointInfo) { "
                                       + " if (jrEndpointPublisher != null && jrPublisherContext != null) { "
                                       + "   if (jrEndpointPublisher instanceof JrJaxRsWebEndpointPublisher) {"
                                       + "     ((JrJaxRsWebEndpointPublisher) jrEndpointPublisher).jrPublish(endpointInfo, jrPublisherContext);" +
                                       "   } else {" +
                                       "    jrEndpointPublisher.publish((EndpointInfo)endpointInfo, jrPublisherContext);" +
                                       "   }" +
                                       " }" +
                                       "}",
                                       ctClass));


    // Reads the class's existing endpointInfoMap, keyed by class name.
    ctClass.addMethod(CtNewMethod.make("public Object jrGetEndpointInfoByClass(String className) { "
                                       + " return this.endpointInfoMap.get(className);"
                                       + "}",
                                       ctClass));

    implementReloadWebapp(ctClass, isWAS);
  }

  /**
   * Both branches add reloadWebapp, so the method exists in either variant.
   */
  private void implementReloadWebapp(CtClass ctClass, boolean isWAS) throws NotFoundException, CannotCompileException {
    if (!isWAS) {
      ctClass.addMethod(CtNewMethod.make("public void reloadWebapp() {" +
                                         "}",
                                         ctClass));
    } else {
      // Reads the web app configuration and the servlet context from the stored publisher context.
      // Servlets are merged only when the web app is a RebelWebApp and a configuration is present;
      // before a context is stored, the call does nothing.
      ctClass.addMethod(CtNewMethod.make("public void reloadWebapp() { " +
                                         " if (jrPublisherContext != null) {" +
                                         "    WebAppConfig webAppConfig = (WebAppConfig)jrPublisherContext.getAttribute(\"webAppConfig\", WebAppConfig.class); " +
                                         "    WebApp webApp = (WebApp)jrPublisherContext.getAttribute(\"SERVLET_CONTEXT\", WebApp.class); " +
                                         "    if (webApp instanceof RebelWebApp && webAppConfig != null) { " +
                                         "      ((RebelWebApp)webApp).mergeServlets(webAppConfig); " +
                                         "    } " +
                                         " }" +
                                         "}",
                                         ctClass));
    }
  }

  /**
   * getInterfaces lists only the interfaces the class declares itself, so one inherited through a
   * superclass does not count.
   */
  private boolean isWAS(CtClass ctClass) throws NotFoundException {
    boolean isWas = false;
    for (CtClass implementedInterface : ctClass.getInterfaces()) {
      if ("com.ibm.ws.runtime.metadata.ComponentMetaData".equals(implementedInterface.getName())) {
        isWas = true;
        break;
      }
    }
    return isWas;
  }
}
