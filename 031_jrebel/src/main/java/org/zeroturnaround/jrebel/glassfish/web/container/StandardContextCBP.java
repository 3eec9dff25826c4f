/*
 * Instruments a web context class so it also acts as a RequestListener. Start registers it and
 * fetches a file Watcher for its class loader, stop unregisters it, and every raw request calls
 * notifyRebelServletContainerInitializers. When the watcher reports a change, that method reruns
 * the initializer lookup and passes the result to WebServiceUtil for the
 * RebelServletContainerInitializer instances collected in callServletContainerInitializers. The
 * class also gains jrUpdateMappings for JrStandardContext, and several setter methods accept
 * changes to an initialized context while a monitor is active.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;
import org.zeroturnaround.jrebel.core.glassfish.util.WebServiceUtil;
import org.zeroturnaround.jrebel.core.glassfish.web.container.JrStandardContext;

public class StandardContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The source strings below use short names such as List, Map, Logger and
    // ServletContainerInitializerUtil, and Javassist resolves these only through the imported
    // packages.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.glassfish.web.loader");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Add RequestListener behavior.
    ctClass.addInterface(cp.get(RequestListener.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-WebContainer\");", ctClass));
    // Filled by the onStartup rewrite below and read by notifyRebelServletContainerInitializers,
    // which does nothing while the list is empty.
    ctClass.addField(CtField.make("private final List _rebelServletContextInitializers = new ArrayList();", ctClass));

    // Null until start completes and set back to null by stop, so notification is skipped outside
    // that window.
    ctClass.addField(CtField.make(Watcher.class.getName() + " fileMonitor = null;", ctClass));

    allowChangesOfInitializedContext(ctClass);

    // insertAfter without the finally flag runs only when start returns normally, so a failed
    // start registers no listener and sets no watcher.
    ctClass.getDeclaredMethod("start").insertAfter(
        "RequestIntegrationFactory.getInstance().addRequestListener((" + RebelServletContext.class.getName() + ")getServletContext(), this);" +
        "fileMonitor = " + WebServiceUtil.class.getName() + ".getWatcher(getClassLoader());"
    );
    // Teardown failures are logged and swallowed, so stop itself still completes.
    ctClass.getDeclaredMethod("stop").insertAfter(
          "{" +
          "  try {" +
          "    RequestIntegrationFactory.getInstance().removeRequestListener(this);" +
          "    fileMonitor = null;" +
          "  } catch (Exception e) {" +
          "    jrLogger.error(\"Error while tearing down Glassfish Standard context reloading.\");" +
          "  }" +
          "}"
    );

    // After each onStartup returns, the initializer is kept only if it is a
    // RebelServletContainerInitializer and the context is a RebelServletContext, which is the cast
    // the notification path relies on.
    ctClass.getDeclaredMethod("callServletContainerInitializers").instrument(new JavassistUtil.MethodCallReplaceEditor("onStartup",
        "{" +
        "  $_ = $proceed($$);" +
        "  if (getServletContext() instanceof " + RebelServletContext.class.getName() + " && " +
        "         $0 instanceof " + RebelServletContainerInitializer.class.getName() + ") {" +
        "    jrLogger.info(\"RebelServletContextInitializer {} is registered.\", $0);" +
        "    _rebelServletContextInitializers.add($0);" +
        "  }" +
        "}"
    ));

    // The extra argument to getInitializerList depends on what the class declares: the logContext
    // field comes first, then isStandalone(), and otherwise the four-argument form is used. The
    // string keeps its semicolon because it is spliced into the method source.
    boolean hasIsStandalone = JavassistUtil.hasDeclaredMethod(ctClass, "isStandalone");
    boolean hasLogContext = JavassistUtil.hasDeclaredField(ctClass, "logContext");
    final String getInitializerList;

    if (hasLogContext) {
      getInitializerList = "ServletContainerInitializerUtil.getInitializerList(servletContainerInitializers, interestList, getTypes(), getClassLoader(), logContext);";
    } else if (hasIsStandalone) {
      getInitializerList = "ServletContainerInitializerUtil.getInitializerList(servletContainerInitializers, interestList, getTypes(), getClassLoader(), isStandalone());";
    } else {
      getInitializerList = "ServletContainerInitializerUtil.getInitializerList(servletContainerInitializers, interestList, getTypes(), getClassLoader());";
    }

    // Synchronized so that concurrent requests run the rescan one at a time.
    ctClass.addMethod(CtMethod.make(
        "public synchronized void notifyRebelServletContainerInitializers() {" +
        "  if (!_rebelServletContextInitializers.isEmpty() && fileMonitor != null && fileMonitor.hasChanged()) {" +
        "    jrLogger.info(\"Notifying rebel servlet context initializers about changed classes.\");" +
        "    Map interestList = ServletContainerInitializerUtil.getInterestList(servletContainerInitializers);" +
        "    Map initializerList = " + getInitializerList +
        "    " + WebServiceUtil.class.getName() + ".callServletInitializers(initializerList, _rebelServletContextInitializers, (" + RebelServletContext.class.getName() + ")getServletContext());" +
        "  } " +
        "}",
        ctClass
    ));

    // Returns false after notifying, and the StopWatch is stopped in finally even if notification
    // throws.
    ctClass.addMethod(CtMethod.make(
        "public boolean rawRequest(Object context, Object request, Object response) {" +
        "  StopWatch sw = jrLogger.createStopWatch(\"GlassFish#notify\");" +
        "  try {" +
        "    notifyRebelServletContainerInitializers();" +
        "    return false;" +
        "  }" +
        "  finally {" +
        "    sw.stop();" +
        "  }" +
        "}",
        ctClass
    ));
    ctClass.addMethod(CtMethod.make("public int priority() {" +
        "  return -3;" +
        "}",
        ctClass
    ));
    ctClass.addMethod(CtMethod.make("public void beforeRequest() {}", ctClass));
    ctClass.addMethod(CtMethod.make("public void requestFinally() {}", ctClass) );

    // Use the declared sendNotification method if present, otherwise the broadcaster.
    CtMethod sendNotificationMethod = JavassistUtil.getDeclaredMethod(ctClass, "sendNotification");
    // Fallback call target when the class declares no sendNotification method; javax.management is
    // then imported so Notification resolves.
    String sendNotification = "this.broadcaster.sendNotification";

    // With a declared method, the packages in its signature are imported instead, and the call
    // goes to that method by its bare name.
    if (sendNotificationMethod != null) {
      JavassistUtil.importSignatureUsedPackage(cp, sendNotificationMethod);
      sendNotification = sendNotificationMethod.getName();
    } else {
      cp.importPackage("javax.management");
    }

    ctClass.addInterface(cp.get(JrStandardContext.class.getName()));

    // With an object name, a j2ee.state.stopping notification using the next sequence number is
    // sent before registerJMX runs; without one, only registerJMX runs.
    ctClass.addMethod(CtMethod.make(
        "public void jrUpdateMappings() {" +
        "  if (getObjectName() != null) {" +
        "    Notification notification = new Notification(\"j2ee.state.stopping\", this, this.sequenceNumber++);" +
        "    " + sendNotification + "(notification);" +
        "  }" +
        "  registerJMX();" +
        "}",
        ctClass
    ));
  }

  /**
   * Makes it possible to modify an initialized context
   * by overriding the isContextInitializedCalled flag.
   */
  private void allowChangesOfInitializedContext(CtClass ctClass) throws NotFoundException, CannotCompileException {
    ExprEditor exprEditor = new ExprEditor() {
      public void edit(FieldAccess fieldAccess) throws CannotCompileException {
        // Each read of isContextInitializedCalled still performs the original read, then yields
        // false while the glassfish-ejb-reinject monitor is active.
        if (fieldAccess.getFieldName().equals("isContextInitializedCalled")) {
          fieldAccess.replace(
              "$_ = $proceed($$);" +
              "if (" + MonitorUtil.class.getName() + ".isActive(\"" + "glassfish-ejb-reinject" + "\")) {" +
              "  $_ = false;" +
              "}"
          );
        }
      }
    };

    String[] methodNames = {"addListener", "addServlet", "addServletMapping", "setSessionTimeout", "setInitParameter"};
    for (String methodName : methodNames) {
      // getDeclaredMethods(name) returns every overload with that name, so each overload is
      // rewritten.
      for (CtMethod ctMethod : ctClass.getDeclaredMethods(methodName)) {
        ctMethod.instrument(exprEditor);
      }
    }
  }
}
