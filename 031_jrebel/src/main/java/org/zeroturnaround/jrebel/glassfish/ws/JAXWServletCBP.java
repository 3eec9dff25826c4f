/*
 * Makes each GET and POST on the JAX-WS servlet first reinitialise the web service endpoints, at
 * most once per configured check interval. If the servlet declares registerEndpoint, it
 * re-registers itself. Otherwise it looks up the listener that WSServletContextListenerCBP stores
 * in the servlet context and calls its reload. The same guarded block is placed at the start of
 * both doGet and doPost.
 */
package org.zeroturnaround.jrebel.glassfish.ws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.JrWSServletContextListener;

/**
 * This adapter allows to reinitialize Web Services.
 */
public class JAXWServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"GlassFish-JAXWServlet\");", ctClass));
    // The interval is read once, when the instrumented class initialises, and is compared in
    // milliseconds against System.currentTimeMillis().
    ctClass.addField(CtField.make("private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
    // volatile so that a timestamp written by one request thread is seen by the next. Starting at
    // 0 makes the first request reload once the clock exceeds the interval.
    ctClass.addField(CtField.make("private volatile long lastCheck = 0L;", ctClass));

    String reloadCode;

    // servlet registers the endpoint itself
    if (JavassistUtil.hasDeclaredMethod(ctClass, "registerEndpoint")) {
      // An IllegalArgumentException saying the class has neither @WebService nor
      // @WebServiceProvider is taken as the class no longer being a service, so the servlet calls
      // destroy() instead of logging an error.
      reloadCode = 
          "try {" +
          "  registerEndpoint();" +
          "}" +
          "catch (Exception e) {" +
          "  boolean ignore = e instanceof IllegalArgumentException && e.getMessage() != null && e.getMessage().contains(\"has neither @WebService nor @WebServiceProvider annotation\");" +
          "  if (!ignore)" +
          "    jrLog.error(\"Failed to reload webservice\", e);" +
          "  else {" +
          "    destroy();" +
          "  }" +
          "}";

    } else {

      // delegate to the context listener stored in the servlet context
      reloadCode =
          "{" +
          "  " + JrWSServletContextListener.class.getName() + " listener = (" + JrWSServletContextListener.class.getName() + ") getServletContext().getAttribute(\"" + WSServletContextListenerCBP.WS_SERVLET_CONTEXT_LISTENER + "\");" +
          "  if (listener != null) {" +
          "    listener.reload(getServletContext());" +
          "   }" +
          "}";
    }

    // Example: with an interval of 3000 and lastCheck at 10000, a request at 12000 skips the
    // reload, while one at 13001 runs it. The finally block moves lastCheck even when the reload
    // throws, so a failing reload is retried at most once per interval.
    reloadCode = "if (lastCheck + CHECK_INTERVAL < System.currentTimeMillis()) {" +
     "  jrLog.info(\"Reinitializing JaxWS endpoint\");" +
     "  try {" +
     reloadCode +
     "  }" +
     "  finally {" +
     "    lastCheck = System.currentTimeMillis();" +
     "  }" +
     "}";

    ctClass.getDeclaredMethod("doGet").insertBefore(reloadCode);
    ctClass.getDeclaredMethod("doPost").insertBefore(reloadCode );

  }

}
