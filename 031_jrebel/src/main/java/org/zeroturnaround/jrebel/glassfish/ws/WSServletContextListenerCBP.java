/*
 * Turns the WS servlet context listener into a JrWSServletContextListener that can re-register
 * endpoints whose classes changed. During contextInitialized it takes the WebServiceHelper from
 * the descriptor that getWebServices returns. It then publishes itself in the servlet context
 * under WS_SERVLET_CONTEXT_LISTENER, where JAXWServletCBP's servlet code finds it.
 * registerEndpoint is edited to record each class loaded through forName in the helper, and to
 * remember each URL-pattern registration per endpoint. reload does work only when the helper holds
 * classes to reinitialise, and it runs doReload inside the register-endpoint monitor.
 */
package org.zeroturnaround.jrebel.glassfish.ws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.JrWSServletContextListener;

/**
 * This adapter allows to reinitialize Web Services.
 */
public class WSServletContextListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Attribute name shared with JAXWServletCBP, which reads the listener back through getAttribute
   * with this constant.
   */
  public static final String WS_SERVLET_CONTEXT_LISTENER = "org.zeroturnaround.zeroturnaround.ws.servlet.context.listener";
  /**
   * JAXWSAdapterRegistryContextAdapterCBP repeats this value as a literal, so the two must change
   * together.
   */
  public static final String REGISTER_ENDPOINT_MONITOR_KEY = "REGISTER_ENDPOINT_MONITOR_KEY";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.xml.ws.api.server");
    cp.importPackage("com.sun.xml.ws.transport.http.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.core.glassfish.ws");
    cp.importPackage("org.zeroturnaround.jrebel.core.glassfish.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    ctClass.addInterface(cp.get(JrWSServletContextListener.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish\");", ctClass));
    // Stays null until contextInitialized's getWebServices call assigns it. The forName hook and
    // reload both dereference it, so they rely on that call having happened first.
    ctClass.addField(CtField.make("private WebServiceHelper jrHelper = null;", ctClass));
    
    //register endpoint classes loaded in registerEndpoint
    CtMethod registerEndpoint = ctClass.getDeclaredMethod("registerEndpoint");
    // The class is passed to registerEndpointClass only after $proceed returns, so a failed lookup
    // throws before anything is recorded.
    registerEndpoint.instrument(new JavassistUtil.MethodCallReplaceEditor(
        "forName",
        "{" +
        "  $_ = $proceed($$);" +
        "  jrHelper.registerEndpointClass($_);" +
        "}"
      )
    );

    //add helper for Adapter-s
    ctClass.addField(CtField.make("private final Map endpointRegistrations = new IdentityHashMap();", ctClass));
    // The map field is added just before this edit because the snippet below refers to it.
    // IdentityHashMap matches endpoints by reference, so doReload finds a registration only when
    // getEndpoints returns the same descriptor objects.
    registerEndpoint.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("registerEndpointUrlPattern".equals(m.getMethodName())) {
          // endpoint is the name in scope in registerEndpoint. $1 and $2, the URL pattern and
          // adapter, are kept as given so they can later be replayed unchanged.
          m.replace("$_ = $proceed($$);" +
          		"endpointRegistrations.put(endpoint, new Registration($1, $2));");
        }
      }
    });
    
    //add reload code
    ctClass.addMethod(CtMethod.make(
        "private void doReload(Object context) throws Exception {" +
        "  org.glassfish.webservices.JAXWSAdapterRegistry.getInstance().removeAdapter(this.contextRoot);" +
        "  for (Iterator iterator = jrHelper.getEndpoints().iterator(); iterator.hasNext();) {" +
        "    com.sun.enterprise.deployment.WebServiceEndpoint endpoint = (com.sun.enterprise.deployment.WebServiceEndpoint) iterator.next();" +
        "    if (!jrHelper.getReinitEndpointClasses().contains(endpoint.getServletImplClass())) {" +
        "      Registration reg = (Registration) endpointRegistrations.get(endpoint);" +
        "      if (reg != null) {" +
        "        registerEndpointUrlPattern(reg.urlPattern, (Adapter) reg.adapter);" +
        "      }" +
        "      continue;" +
        "    }" +
        "    endpoint.getEndpointAddressPath(); " +
        "    try {" +
        "      registerEndpoint(endpoint, ("+registerEndpoint.getParameterTypes()[1].getName()+")context);" +
        "    } catch (Exception e) {" +
        "      boolean ignore = e instanceof IllegalArgumentException && e.getMessage() != null && e.getMessage().contains(\"has neither @WebService nor @WebServiceProvider annotation\");" +
        "      if (!ignore)" +
        "        jrLogger.error(\"Failed to reload webservice\", e);\n" +
        "    }" +
        "  }" +
        "}"
      ,ctClass)
    );
    // doReload first removes the adapter for contextRoot. Endpoints whose class is not in the
    // reinit set get their remembered pattern and adapter registered again. The others go through
    // registerEndpoint, with context cast to that method's second parameter type, and the
    // missing-annotation IllegalArgumentException is dropped silently. An empty set returns before
    // the monitor is entered, and the finally block clears the set and exits the monitor even when
    // doReload throws.
    ctClass.addMethod(CtMethod.make(
        "public void reload(Object context) {" +
        "  if (jrHelper.getReinitEndpointClasses().size() == 0) return;" +
        "  StopWatch sw = jrLogger.createStopWatch(\"WSServletContextListener#reload\");" +
        "  MonitorUtil.enter(\"" + REGISTER_ENDPOINT_MONITOR_KEY + "\"); " + 
        "  try {" +
        "    jrLogger.info(\"WS reload for {}\", jrHelper.getReinitEndpointClasses());" +
        "    doReload(context);" +
        "  } finally {" +
        "    jrHelper.getReinitEndpointClasses().clear();" +
        "    MonitorUtil.exit(\"" + REGISTER_ENDPOINT_MONITOR_KEY + "\");" +
        "    sw.stop();" +
        "  }" +
        "}"
      ,ctClass)
    );

    //expose this listener in the servlet context
    ctClass.getDeclaredMethod("contextInitialized").insertAfter(
        "{" +
        "  $1.getServletContext().setAttribute(\"" + WS_SERVLET_CONTEXT_LISTENER + "\", this);" +
        "}");

    //get reference
    ctClass.getDeclaredMethod("contextInitialized").instrument(new JavassistUtil.MethodCallReplaceEditor(
        "getWebServices",
        "{" +
        "  $_ = $proceed($$);" +
        "  jrHelper = ((JrWebServicesDescriptor)$_).getWebServiceHelper();" +
        "}"
      )
    );
  }

}
