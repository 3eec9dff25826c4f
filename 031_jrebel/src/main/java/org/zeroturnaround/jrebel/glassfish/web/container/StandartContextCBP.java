/*
 * Instruments a web context class so that, while started, it watches its class-path directories
 * and re-notifies special servlet container initializers when files change. Starting registers the
 * context as a request listener and fills a file monitor, and stopping undoes both and resets
 * state. Initializers are captured as the context calls their onStartup. On every request the
 * listener hook checks the monitor and, if it is dirty, recomputes each initializer's classes and
 * calls its onReload.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StandartContextCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.glassfish.web.loader");

    // Implementing RequestListener is what lets start pass this object to addRequestListener; the
    // methods the interface requires are added at the end.
    ctClass.addInterface(cp.get(RequestListener.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-WebContainer\");", ctClass));
    // Holds the initializers captured from onStartup calls; emptied on stop.
    ctClass.addField(CtField.make("private List _rebelServletContextInitializers = new ArrayList();", ctClass));
    String fmaClass = FileMonitorAdapter.class.getName();
    // Per-instance monitor of the directories registered in start; stop destroys it and swaps in a
    // fresh one, so a restart begins with no directories.
    ctClass.addField(CtField.make(fmaClass +" fileMonitor = new "+fmaClass+"();", ctClass));

    // Runs after start returns normally; any exception is caught and logged, so a setup failure
    // leaves the context started without reloading support.
    ctClass.getDeclaredMethod("start").insertAfter("{"+
              "  try {"+
              "    RequestIntegrationFactory.getInstance().addRequestListener((" +
                    RebelServletContext.class.getName() + ")getServletContext(), this);"+
              "    if (getClassLoader() instanceof URLClassLoader) {" +
              "       URLClassLoader ucl =  (URLClassLoader)getClassLoader(); " +
              "       URL[] urls = ucl.getURLs(); " +
              "       for (int i = 0; i < urls.length; i++) {" +
              "          fileMonitor.addRecursiveDir(urls[i]); " +
              "          RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(urls[i]); " +
              "          if (sources != null) {" +
              "            for (int j = 0; j < sources.length; j++) {" +
              "              fileMonitor.addRecursiveDir(sources[j]);" +
              "            }" +
              "          }" +
              "       }" +
              "    }" +
              "  } catch (Exception e) {" +
              "    jrLogger.error(\"Error while setting up Glassfish Standard context reloading.\");" +
              "  }" +
              "}");

    // Undoes start: listener first, then the monitor, then the captured initializers; errors are
    // logged, not rethrown.
    ctClass.getDeclaredMethod("stop").insertAfter("{" +
        "  try {" +
        "    RequestIntegrationFactory.getInstance().removeRequestListener(this); " +
        "    fileMonitor.destroy();" +
        "    fileMonitor = new " + fmaClass + "();" +
        "    _rebelServletContextInitializers.clear();" +
        "  } catch (Exception e) {" +
        "    jrLogger.error(\"Error while tearing down Glassfish Standard context reloading.\");" +
        "  }"+
        "}");

    // Each onStartup call inside callServletContainerInitializers keeps its original call and
    // result, then records the target initializer ($0) if it is a RebelServletContainerInitializer
    // and the context is a RebelServletContext.
    ctClass.getDeclaredMethod("callServletContainerInitializers").instrument(
      new JavassistUtil.MethodCallReplaceEditor("onStartup", "{" +
              "  $_ = $proceed($$); "+
              "  if (getServletContext() instanceof "+RebelServletContext.class.getName() +" &&" +
              "         $0 instanceof " + RebelServletContainerInitializer.class.getName() +
              ") {" +
              "    jrLogger.info(\"RebelServletContextInitializer {} is registered.\", $0); " +
              "    _rebelServletContextInitializers.add($0); " +
              "  }" +
              "}"));
    
    // Synchronized so concurrent requests cannot notify initializers at the same time. Nothing
    // happens unless an initializer was captured and the monitor reports changes. In that case the
    // maps are rebuilt from the existing servletContainerInitializers, getTypes() and the class
    // loader. Each captured initializer then gets the set mapped to its own class, which is null
    // when the map has no entry for it.
    ctClass.addMethod(CtMethod.make(
            "public synchronized void notifyRebelServletContainerInitializers() {" +
            "  if (!_rebelServletContextInitializers.isEmpty() && fileMonitor.isDirty()) {" +
            "    jrLogger.info(\"Notifying rebel servlet context initializers about changed classes.\");" +
            "    Map interestList = ServletContainerInitializerUtil.getInterestList(servletContainerInitializers);" +
            "    Map initializerList = ServletContainerInitializerUtil.getInitializerList(servletContainerInitializers, interestList, getTypes(), getClassLoader());" +
            "    jrLogger.info(\"initializerList: {}\", initializerList); " +
            "    for (Iterator iterator = _rebelServletContextInitializers.iterator(); iterator.hasNext();) {" +
            "      " + RebelServletContainerInitializer.class.getName() + " initializer = (" + RebelServletContainerInitializer.class.getName() + ")iterator.next();" +
            "      jrLogger.info(\"Notifying {} with classes {}\", initializer, initializerList.get(initializer.getClass()));" +
            "      initializer.onReload((java.util.Set) initializerList.get(initializer.getClass()), (" + RebelServletContext.class.getName() + ")getServletContext());" +
            "    }" +
            "  } " +
            "}", ctClass));

    // Runs for each request through the listener registration; it only triggers the change check
    // and always returns false.
    ctClass.addMethod(CtMethod.make("public boolean rawRequest(Object context, Object request, Object response) {" +
            "  notifyRebelServletContainerInitializers(); "+
            "  return false;" +
            "}", ctClass));
    ctClass.addMethod(CtMethod.make("public int priority() {" +
            "  return -3;" +
            "}", ctClass));

    // not interested in those
    ctClass.addMethod(CtMethod.make("public void beforeRequest() {}", ctClass));
    ctClass.addMethod(CtMethod.make("public void requestFinally() {}", ctClass));

  }

}
