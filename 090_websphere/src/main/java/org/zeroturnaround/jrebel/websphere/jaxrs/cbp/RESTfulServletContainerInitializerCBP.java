/*
 * onStartup is instrumented to record the name of every class it receives in alreadyProcessed and
 * to set jrInitialiserRan once a register call inside it returns. onReload passes that set to
 * JrRestEasyReloader to get the application classes found since startup, and sends each of them
 * through register, but only if startup registered something. register is watched so that an
 * application with no servlets is also handed to the reloader as dynamic.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.jaxrs.internal.JrRestEasyReloader;

/**
 * Makes the servlet container initializer a {@link RebelServletContainerInitializer}
 * that registers newly found application classes on reload.
 */

public class RESTfulServletContainerInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.resteasy");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.jaxrs.internal");
    cp.importPackage("org.zeroturnaround.javarebel.was");
    cp.importPackage("java.util");
    JavassistUtil.importUsedPackage(cp, ctClass);


    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"RESTEasy-RESTfulServletContainerInitializer\");", ctClass));
    ctClass.addField(CtField.make("private boolean jrInitialiserRan = false;", ctClass));
    // Stores class names, so a class offered more than once is kept only once.
    ctClass.addField(CtField.make("private final Set alreadyProcessed = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private final JrRestEasyReloader jrReloader;", ctClass));

    CtConstructor[] decls = ctClass.getDeclaredConstructors();
    for (CtConstructor ctor : decls) {
      // Only constructors that call super get the assignment: a constructor that delegates through
      // this(...) already reaches one that calls super, and assigning the final field there as
      // well would assign it twice.
      if(ctor.callsSuper()) {
        ctor.insertAfter("jrReloader = new JrRestEasyReloader(this, jakarta.ws.rs.ApplicationPath.class);");
      }
    }

    CtMethod onStartupMethod = ctClass.getDeclaredMethod("onStartup");
    // A null class set is skipped; otherwise every offered class name is recorded before the
    // original code of onStartup runs.
    onStartupMethod.insertBefore(
      "{"
        + "  if ($1 != null) {"
        + "    for (Iterator iterator = $1.iterator(); iterator.hasNext();) {"
        + "        Class clazz = (Class) iterator.next();"
        + "        alreadyProcessed.add(clazz.getName());"
        + "    }"
        + "  }"
        + "}");

    // The flag is set only after a register call inside onStartup returns normally; if none is
    // made, or each one throws, onReload later registers nothing.
    onStartupMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("register", "{"
        + "  $_ = $proceed($$);"
        + "  jrInitialiserRan = true;"
        + "}"));


    instrumentRegisterMethod(cp, ctClass);

    ctClass.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));

    // New resource and provider Sets are made for each reload and passed both to the reloader and
    // to every register call of that reload; each register runs between MonitorUtil.enter and exit
    // on the same key, with exit in finally, so a throwing register still exits the monitor.
    ctClass.addMethod(CtMethod.make("public void onReload(Set classes, RebelServletContext ctx) {"
      + "  Set scannedResourceClass = new HashSet();"
      + "  Set scannedProviderClass = new HashSet();  "
      +

      "  Set newAppClasses = " + JrRestEasyReloader.class.getName() + ".rerunServletContextInitializer(classes, ctx, "
      + "    alreadyProcessed, scannedResourceClass, scannedProviderClass, "
      + "    Path.class, Provider.class, Application.class"
      +"); "


      + "    if (jrInitialiserRan && !newAppClasses.isEmpty()) {"
      + "    for (Iterator iterator = newAppClasses.iterator(); iterator.hasNext();) {"
      + "      String monitor = \"was-no-isInitialized-check\";"
      + "      try {"
      + "        MonitorUtil.enter(monitor);"
      + "        register("
      + "          (Class)iterator.next(),"
      + "          scannedProviderClass, scannedResourceClass, (ServletContext)ctx"
      + "        );"
      + "      } finally {"
      + "        MonitorUtil.exit(monitor);"
      + "      }"
      + "    }"
      + "  }"
      + "}", ctClass));

  }

  /**
   * The first and fourth arguments are kept in locals because the replacement code below runs
   * inside nested call expressions, where $1 refers to the first argument of
   * registerResourcesAndProviders, not of register.
   */
  private void instrumentRegisterMethod(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod registerMethod = ctClass.getDeclaredMethod("register");
    registerMethod.addLocalVariable("jrIsDynamic", CtClass.booleanType);
    registerMethod.addLocalVariable("jrAppClazz", cp.get(java.lang.Class.class.getName()));
    registerMethod.addLocalVariable("jrServletContext", cp.get(java.lang.Object.class.getName()));
    // jrIsDynamic is reset on each entry, so a value from an earlier call never carries over.
    registerMethod.insertBefore(
      "jrAppClazz = $1;"
        + "jrServletContext = $4;"
        + "jrIsDynamic = false;");

    // Dynamic means the lookup returned a non-null, empty collection: an empty list gives true,
    // while null or a collection holding any servlet gives false.
    registerMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("getServletsForApplication", "{"
      + "  $_ = $proceed($$);"
      + "  jrIsDynamic = $_ != null && ((Collection)$_).isEmpty();"
      + "}"));

    // After resources and providers are registered, a dynamic application is also passed to the
    // reloader with the context, the config's name and the application class.
    registerMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("registerResourcesAndProviders", "{"
      + "  $_ = $proceed($$);"
      + "  if (jrIsDynamic) {"
      + "    jrReloader.registerDynamic("
      + "      (RebelServletContext)jrServletContext, "
      + "      $1.getName(), "
      + "      jrAppClazz, "
      + "      (WasRebelServletConfig)$1);"
      + "  }"
      + "}"));
  }
}
