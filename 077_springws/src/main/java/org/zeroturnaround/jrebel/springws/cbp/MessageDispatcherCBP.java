/*
 * Patches Spring-WS's MessageDispatcher so that it rebuilds its strategies after a class reload.
 * The dispatcher registers itself as a class event listener, and any event sets a reloadHappened
 * flag. The patched dispatch checks that flag, and also whether an endpoint was found. If needed,
 * it nulls the strategies that were not set explicitly and replays setApplicationContext with the
 * context it captured earlier. Mappings marked JrReinitialize are then reinitialized.
 */
package org.zeroturnaround.jrebel.springws.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.springws.JrReinitialize;

public class MessageDispatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.ws.server");
    cp.importPackage("org.springframework.context");
    cp.importPackage(VersionStats.class.getName());

    ctClass.addField(CtField.make("private ApplicationContext appContext;", ctClass));
    // Captures the context on each call, so the patched dispatch can replay setApplicationContext
    // later.
    ctClass.getDeclaredMethod("setApplicationContext").insertBefore("$0.appContext = $1;");

    // Volatile because the listener sets it on the reloading thread while request threads read it
    // outside any lock.
    ctClass.addField(CtField.make("private volatile boolean reloadHappened = false;", ctClass));
    ctClass.addField(CtField.make("private boolean endpointAdaptersSet = false;", ctClass));
    ctClass.addField(CtField.make("private boolean endpointExceptionResolversSet = false;", ctClass));
    ctClass.addField(CtField.make("private boolean endpointMappingsSet = false;", ctClass));

    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.ClassEventListener"));
    ctClass.addMethod(CtMethod.make("public int priority(){return 0;}", ctClass));
    // Every class event sets the flag, whatever eventType or class it reports, so the next
    // dispatch rebuilds.
    ctClass.addMethod(CtMethod.make("public void onClassEvent(int eventType, Class klass){reloadHappened=true;}", ctClass));
    for (final CtConstructor con : ctClass.getDeclaredConstructors()) {
      // Skips constructors that delegate to this(...), so each instance registers only once; the
      // WeakReference keeps the listener registry from holding the dispatcher alive.
      if (con.callsSuper()) {
        con.insertAfter("{ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));" +
             "VersionStats.reportAnyManifestVersion(\"spring-ws\", " + ctClass.getName() + ".class);}");
      }
    }

    // track whether adapters, exception resolvers and mappings were set explicitly or not
    ctClass.getDeclaredMethod("setEndpointAdapters")
      .insertBefore("if ($1 != null) {  endpointAdaptersSet = true;}");
    ctClass.getDeclaredMethod("setEndpointExceptionResolvers")
      .insertBefore("if ($1 != null) {  endpointExceptionResolversSet = true;}");
    ctClass.getDeclaredMethod("setEndpointMappings")
      .insertBefore("if ($1 != null) {  endpointMappingsSet = true;}");

    // Also fires when no endpoint matches, so an endpoint added since startup can be found; this
    // costs one extra getEndpoint per request. Strategies not set explicitly are nulled so
    // setApplicationContext looks them up again, while explicitly set ones are kept. The flag is
    // cleared as the rebuild starts, under the lock that also guards endpoint and adapter lookup.
    CtMethod getEndpointMethod = ctClass.getDeclaredMethod("getEndpoint");
    // A synchronized instance method locks on the dispatcher itself, the same monitor as the
    // synchronized ($0) block injected into dispatch.
    getEndpointMethod.setModifiers(getEndpointMethod.getModifiers() | Modifier.SYNCHRONIZED);
    CtMethod getEndpointAdapterMethod = ctClass.getDeclaredMethod("getEndpointAdapter");
    getEndpointAdapterMethod.setModifiers(getEndpointAdapterMethod.getModifiers() | Modifier.SYNCHRONIZED);
    // The endpoint found here is used only to decide on the rebuild, and the original dispatch
    // body then does its own lookup. For each mapping marked JrReinitialize, a Throwable is logged
    // and the loop goes on, so one failing bean does not stop the others.
    ctClass.getDeclaredMethod("dispatch").insertBefore("  EndpointInvocationChain _mappedEndpoint = getEndpoint($1);" +
        "   if ($0.reloadHappened || _mappedEndpoint == null || _mappedEndpoint.getEndpoint() == null) {" +
        "   synchronized ($0) {" +
        "    $0.reloadHappened = false;" +
        "    if (!endpointAdaptersSet)" +
        "      endpointAdapters = null;" +
        "    if (!endpointExceptionResolversSet)" +
        "      endpointExceptionResolvers = null;" +
        "    if (!endpointMappingsSet)" +
        "      endpointMappings = null;" +
        "    setApplicationContext($0.appContext);" +
        "    if (endpointMappings != null) {" +
        "      for (Iterator i = endpointMappings.iterator(); i.hasNext(); ) {" +
        "        Object o = i.next();" +
        "        if (o instanceof " + JrReinitialize.class.getName() + ") {" +
        "          " + JrReinitialize.class.getName() + " bean = (" + JrReinitialize.class.getName() + ") o;" +
        "          try {" +
        "            bean.jrReinitialize();" +
        "          }" +
        "          catch (Throwable t) {" +
        "            LoggerFactory.getInstance().error(t);" +
        "          }" +
        "        }" +
        "      }" +
        "    }" +
        "  } }");

  }
}
