/*
 * Turns Vaadin's route registry initializer into a JRebel reloadable servlet container
 * initializer. An added onReload first collects the currently registered route classes into the
 * reload set and clears the registry through jrReinitializeRoutes. It then keeps only @Route
 * classes and reruns onStartup with them. jrReinitializeRoutes is generated in one of three
 * shapes, depending on which registry API the class pool offers, and the caching policy keys on
 * the same checks.
 */
package org.zeroturnaround.jrebel.vaadin.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.vaadin.JrRouteRegistry;
import org.zeroturnaround.jrebel.vaadin.VaadinPlugin;

/**
 * Clears the routes and performs the component scanning
 */
public class RouteRegistryInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Servlet types come from jakarta.servlet when isJakarta finds the jakarta process signature,
    // else from javax.servlet.
    cp.importPackage(isJakarta(ctClass) ? "jakarta.servlet" : "javax.servlet");
    cp.importPackage("java.util");
    cp.importPackage("com.vaadin.flow.router");
    cp.importPackage("com.vaadin.flow.server.startup");
    cp.importPackage("com.vaadin.flow.server");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"" + VaadinPlugin.PRODUCT_PREFIX + "\");", ctClass));

    ctClass.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));

    // Newer API: getInstance takes a VaadinContext, so the servlet context is wrapped in
    // VaadinServletContext before the target route classes are copied into c and the registry is
    // cleaned.
    if (hasVaadinContext(cp)) {
      ctClass.addMethod(CtMethod.make("public void jrReinitializeRoutes(Set c, ServletContext servletContext) {"
        + "  ApplicationRouteRegistry routeRegistry = ApplicationRouteRegistry.getInstance(new VaadinServletContext(servletContext));"
        + "  c.addAll(routeRegistry.getConfiguration().getTargetRoutes().keySet());"
        + "  routeRegistry.clean();" 
        + "}",
      ctClass));
    } else if (JavassistUtil.hasClass(cp, "com.vaadin.flow.server.startup.ApplicationRouteRegistry")) {
      // ApplicationRouteRegistry exists but takes the servlet context directly.
      ctClass.addMethod(CtMethod.make("public void jrReinitializeRoutes(Set c, ServletContext servletContext) {"
        + "  ApplicationRouteRegistry routeRegistry = ApplicationRouteRegistry.getInstance(servletContext);"
        + "  c.addAll(routeRegistry.getConfiguration().getTargetRoutes().keySet());"
        + "  routeRegistry.clean();" 
        + "}",
      ctClass));
    } else {
      // No ApplicationRouteRegistry: falls back to RouteRegistry, relying on RouteRegistryCBP
      // having added JrRouteRegistry; nothing is added when no registry instance exists.
      ctClass.addMethod(CtMethod.make("public void jrReinitializeRoutes(Set c, ServletContext servletContext) {"
        + "  if (RouteRegistry.getInstance(servletContext) != null) {"
        + "    c.addAll(((" + JrRouteRegistry.class.getName() + ")RouteRegistry.getInstance(servletContext)).jrReinitialize());" 
        + "  }"
        + "}",
      ctClass));
    }

    // Registry routes are merged before filtering, so old routes are registered again. For
    // example, reload set {A@Route, B} plus registered {C@Route} becomes {A, B, C}, and then {A,
    // C} is passed to onStartup.
    ctClass.addMethod(CtMethod.make(
      "public void onReload(Set c, RebelServletContext ctx) {"
      + "  ServletContext servletContext = (ServletContext)ctx;"
      + "  jrReinitializeRoutes(c, servletContext);"
      + "  jrLogger.info(\"Reinitialize route info on {} with classes '{}'\", MiscUtil.identityToString(this), c);"
      + "  for (Iterator it = c.iterator(); it.hasNext();) {"
      + "    Class k = (Class) it.next();"
      + "    if (!k.isAnnotationPresent(Route.class)) {"
      + "      it.remove();"
      + "    }"
      + "  }"
      + "  onStartup(c, servletContext);"
      + "}",
      ctClass
    ));
  }
  
  /**
   * A NotFoundException means there is no jakarta signature, which selects javax.
   */
  private static boolean isJakarta(CtClass ctClass) {
    try {
      return ctClass.getMethod("process", "(Ljava/util/Set;Ljakarta/servlet/ServletContext;)V") != null;
    } catch (NotFoundException e) {
      return false;
    }
  }
  
  private boolean hasVaadinContext(ClassPool cp) {
    return JavassistUtil.hasDeclaredMethod(cp, "com.vaadin.flow.server.startup.ApplicationRouteRegistry", "getInstance", new String[]{"com.vaadin.flow.server.VaadinContext"});
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Both flags together decide which jrReinitializeRoutes variant process generates, so they
    // form the cache key.
    return CachingPolicy.keyOnFlags(new boolean[]{JavassistUtil.hasClass(cp, "com.vaadin.flow.server.startup.ApplicationRouteRegistry"), hasVaadinContext(cp)});
  }
}
