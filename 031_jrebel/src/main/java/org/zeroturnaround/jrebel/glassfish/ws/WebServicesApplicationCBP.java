/*
 * Three edits share the jrRegisteredEndpoints list of context roots. Each add call in
 * collectEjbEndpoints is wrapped so that a root already listed is skipped, while a new one is
 * listed and, during a reload, registered with the dispatcher at once. getEjbEndpoints registers
 * the application with GlassFishReloader, but only outside a reload. jrReinitialize re-runs that
 * collection, and virtualServers keeps the value start() read for the direct registrations.
 */
package org.zeroturnaround.jrebel.glassfish.ws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.ws.JrEjbEndpoint;
import org.zeroturnaround.jrebel.core.glassfish.ws.JrWebServicesApplication;

/**
 * This adapter collects all EJB-based WS within deployed app and registers the application
 * with GlassFishReloader so the endpoints can be reinitialized on reload.
 * <p/>
 * Instrumented fields: <code>ejbendpoints</code>
 */
public class WebServicesApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.core.glassfish");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.glassfish.web.deployment.util");
    cp.importPackage("com.sun.enterprise.deployment.util");
    
    ctClass.addInterface(cp.get(JrWebServicesApplication.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-WebServicesApplication\");", ctClass));
    // Holds context-root strings, not endpoint objects, so the contains check compares roots with
    // String.equals.
    ctClass.addField(CtField.make("private final List jrRegisteredEndpoints = new ArrayList();", ctClass));
    
    //keep the virtualservers value read in start() in an own field
    if (JavassistUtil.getDeclaredField(ctClass, "virtualServers") == null) {
      // Added only when the class has no virtualServers field of its own. The start() edit then
      // copies each read of virtualservers into it, and because Java field names are
      // case-sensitive these are two distinct fields.
      ctClass.addField(CtField.make("private String virtualServers = null;", ctClass));
      ctClass.getDeclaredMethod("start").instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          if (f.getFieldName().equals("virtualservers")) {
            // $proceed performs the original read, and its value is both kept as the expression
            // result and saved into this.virtualServers.
            f.replace("{ $_ = $proceed($$); this.virtualServers = $_; }");
          }
        }
      });
    }
    
    // Holds source text that is spliced into the registerEndpoint call: either the httpHandler
    // field, or the adapter field cast to the Grizzly Adapter type.
    final String handlerField;
    
    if (JavassistUtil.hasDeclaredField(ctClass, "httpHandler")) {
      handlerField = "httpHandler";
    } else {
      handlerField = "(com.sun.grizzly.tcp.Adapter)adapter";
    }
    
    
    // $1 is the element being added, cast to JrEjbEndpoint for its context root and security flag.
    // Example: the first collection adds /svc. A later jrReinitialize skips /svc with a log line,
    // while a new /svc2 is added and, since a reload is running, registered through dispatcher
    // with the handler and virtualServers.
    ExprEditor addEndpointEditor = new JavassistUtil.MethodCallReplaceEditor(
        "add",
        "{" +
        "  String contextRoot = ((" + JrEjbEndpoint.class.getName() + ") $1).jrGetContextRoot();" +
        "  boolean isSecure = ((" + JrEjbEndpoint.class.getName() + ") $1).jrIsSecure();" +
        "  if (jrRegisteredEndpoints.contains(contextRoot)) {" +
        "    jrLogger.info(\"Skipping registering of new WS EJB endpoint {}: path already in use\", contextRoot);" +
        "  } else {" +
        "    $_ = $proceed($$); " +
        "    jrRegisteredEndpoints.add(contextRoot);" +
        "    if (GlassFishReloader.isReloading()) {" +
        "      jrLogger.info(\"Starting enpoint {}, {}\", contextRoot, dispatcher); " +
        "      WebServerInfo wsi = new org.glassfish.webservices.WsUtil().getWebServerInfoForDAS();" +
        "      URL rootURL = wsi.getWebServerRootURL(isSecure);" +
        "      dispatcher.registerEndpoint(contextRoot, " + handlerField + ", this, virtualServers);" +
        "    }" +
        "  }" +
        "}"
      );

    // remember current ejbendpoints per descriptor
    ctClass.getDeclaredMethod("collectEjbEndpoints").instrument(addEndpointEditor);
    
    //register application to reload
    ctClass.getDeclaredMethod("getEjbEndpoints").instrument(new JavassistUtil.MethodCallReplaceEditor(
        "getModuleMetaData",
        "{" +
        "  $_ = $proceed($$); " +
        "  if ($_ instanceof " + JrApplication.class.getName() + " && !GlassFishReloader.isReloading()) {" +
        "    GlassFishReloader.registerWsApp((" + JrApplication.class.getName() + ") $_, this);" +
        "  }"+
        "}"
      )
    );
    
    // getEjbEndpoints registers the application only outside reload, so calling it here during
    // reload does not register it twice. The endpoints collected before stay in ejbendpoints, ahead of the new ones.
    ctClass.addMethod(CtNewMethod.make(
        "public  void jrReinitialize() {" +
          "  jrLogger.info(\"Reloading WebServicesApplication\"); " +
          "  Collection previous = ejbendpoints;" +
          "  getEjbEndpoints();" +
          "  ejbendpoints.addAll(0, previous);" +
        "}"
      ,ctClass)
    );
    
  }
}
