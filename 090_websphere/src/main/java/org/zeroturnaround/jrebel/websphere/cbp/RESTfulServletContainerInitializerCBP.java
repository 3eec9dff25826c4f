/*
 * Instruments a servlet container initializer so that classes arriving on reload can be registered
 * like those seen at startup. At startup, every class name passed to onStartup is recorded in
 * alreadyProcessed, and jrInitialiserRan is set once a register call inside onStartup returns.
 * register itself is wrapped to hand dynamically added applications to a JrRestEasyReloader
 * created in the constructors. The added onReload reruns the scan with these records and registers
 * each new application class, but only if startup had registered something.
 */
package org.zeroturnaround.jrebel.websphere.cbp;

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
import org.zeroturnaround.jrebel.websphere.internal.JrRestEasyReloader;

public class RESTfulServletContainerInitializerCBP
  extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception {
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.util");
      cp.importPackage("org.zeroturnaround.jrebel.resteasy");
      cp.importPackage("org.zeroturnaround.jrebel.websphere.internal");
      cp.importPackage("org.zeroturnaround.javarebel.was");
      cp.importPackage("java.util");
      
      // Also imports the packages the class itself uses, so snippets can name its types, such as
      // Path, Provider, Application and ServletContext, briefly.
      JavassistUtil.importUsedPackage(cp, ctClass);
      
    ctClass.addField(CtField.make("private static final Logger jrLogger = "
            + "LoggerFactory.getLogger(\"RESTEasy-RESTfulServletContainerInitializer\");", ctClass));
    ctClass.addField(CtField.make("private boolean jrInitialiserRan = false;", ctClass));
    ctClass.addField(CtField.make("private final Set alreadyProcessed = new HashSet();", ctClass));
    
    ctClass.addField(CtField.make("private final JrRestEasyReloader jrReloader;", ctClass));
    
    // Only constructors that call super get the initializer; a constructor delegating with
    // this(...) ends in one of them, so the final jrReloader is assigned exactly once on every
    // construction path.
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      if (ctor.callsSuper()) {
          ctor.insertAfter("jrReloader = new JrRestEasyReloader(this, jakarta.ws.rs.ApplicationPath.class);");
      }
    }    
    
    // insert classes scanned into the alreadyProcessed store
    final CtMethod onStartupMethod = ctClass.getDeclaredMethod("onStartup");
    // $1 is the class set given to onStartup; its names go into alreadyProcessed, and a null set
    // is skipped rather than iterated.
    onStartupMethod.insertBefore("{" +
    		"  if ($1 != null) {" +
    		"    for (Iterator iterator = $1.iterator(); iterator.hasNext();) {" +
    		"        Class clazz = (Class) iterator.next();" +
    		"        alreadyProcessed.add(clazz.getName());" +
    		"    }" +
    		"  }" +
    		"}");
    
    // note that jrInitialiserRan need not be set to false
    onStartupMethod.instrument(new JavassistUtil.MethodCallReplaceEditor(
            "register", "{  $_ = $proceed($$);  jrInitialiserRan = true;}"));
    // The onStartup edit above sets the flag only after $proceed returns, so a register call that
    // throws leaves jrInitialiserRan false; register's own body is rewritten next.
    instrumentRegisterMethod(cp, ctClass);
     
    // add interface and reload method
    ctClass.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));
    // alreadyProcessed and two fresh sets go to rerunServletContextInitializer, which returns the
    // new application classes. Each is registered with those two sets inside MonitorUtil enter and
    // exit on a fixed key, with exit in finally so the monitor is released even if register
    // throws.
    ctClass.addMethod(CtMethod.make("public void onReload(Set classes, RebelServletContext ctx) {" + 
        "  Set scannedResourceClass = new HashSet();" +
        "  Set scannedProviderClass = new HashSet();" +
    		"  " +
    		"  Set newAppClasses = " + JrRestEasyReloader.class.getName() + ".rerunServletContextInitializer(" +
    		"    classes, ctx," +
    		"    alreadyProcessed, scannedResourceClass, scannedProviderClass," +
    		"    Path.class, Provider.class, Application.class);" +
    		"" +
        "  if (jrInitialiserRan && !newAppClasses.isEmpty()) {" +
        "    for (Iterator iterator = newAppClasses.iterator(); iterator.hasNext();) {" +
        "      String monitor = \"was-no-isInitialized-check\";" +
        "      try {" +
        "        MonitorUtil.enter(monitor);" +
        // register each newly found application class
        "        register((Class)iterator.next(), scannedProviderClass, scannedResourceClass, (ServletContext)ctx);" +
        "      } finally {" +
        "        MonitorUtil.exit(monitor);" +
        "      }" +
        "    }" +
        "  }" +
        "}", ctClass));
  }

  private void instrumentRegisterMethod(ClassPool cp, CtClass ctClass)
    throws NotFoundException, CannotCompileException {

    final CtMethod m = ctClass.getDeclaredMethod("register");

    m.addLocalVariable("jrIsDynamic", CtClass.booleanType);
    m.addLocalVariable("jrAppClazz", cp.get(Class.class.getName()));
    m.addLocalVariable("jrServletContext", cp.get(Object.class.getName()));
    
    // register's first and fourth arguments are copied into locals because inside the call
    // replacements below, $1 means the replaced call's own first argument. jrIsDynamic starts
    // false, so it is defined even when getServletsForApplication is never reached.
    m.insertBefore("jrAppClazz = $1; jrServletContext = $4; jrIsDynamic = false;");
    
    // Examples for jrIsDynamic: a null result gives false, an empty collection gives true, and one
    // servlet gives false. In the next edit, $1 is registerResourcesAndProviders's first argument,
    // cast to WasRebelServletConfig.
    m.instrument(new JavassistUtil.MethodCallReplaceEditor(
      "getServletsForApplication",
      "{"
        + "  $_ = $proceed($$);"
        + "  jrIsDynamic = $_ != null && ((Collection)$_).isEmpty();"
        /*
         * The application counts as dynamically introduced when the
         * collection of servlets associated with the application class is empty
         */
      + "}"));
    
    // register dynamically introduced applications with the reloader
    m.instrument(new JavassistUtil.MethodCallReplaceEditor(
        "registerResourcesAndProviders",
        "{"
        + "  $_ = $proceed($$);"
        + "  if (jrIsDynamic) {"
        + "    jrReloader.registerDynamic((RebelServletContext)jrServletContext, $1.getName(), jrAppClazz, (WasRebelServletConfig)$1);"
        + "  }"
        + "}"));
  }
}
