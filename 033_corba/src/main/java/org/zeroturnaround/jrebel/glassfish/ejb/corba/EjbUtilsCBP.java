/*
 * Rewrites the class that loads generated remote business classes so that it records dependencies
 * in two static weak maps. One map holds the reloadable interfaces each business interface depends
 * on, and the other holds the reverse. After loadGeneratedRemoteBusinessClasses returns, the
 * business interface is registered, and a fresh instance of the class becomes the reload listener
 * for its hierarchy. A class event on any interface in that hierarchy then goes through the
 * reverse map to regenerate and reload the remote interface and wrapper of each affected business
 * interface.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.generic.MultiReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Registers business interfaces as they are loaded and regenerates their remote
 * interface and wrapper classes when any class in their hierarchy is reloaded.
 */
public class EjbUtilsCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    final String fieldName1 = "__businessInterfaceToInterfacesMap";

    // Maps a business interface to a weak set of its reloadable class hierarchy. Weak keys let
    // entries disappear with their classes, and the synchronized wrapper makes single get, put and
    // containsKey calls atomic.
    ctClass.addField(CtField.make("private static Map " + fieldName1 + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    final String fieldName2 = "__interfaceToBusinessInterfacesMap";

    // Reverse map from an interface to the business interfaces whose hierarchy contains it. For
    // example, if business interfaces A and B both extend C, then C maps to {A, B}, so a reload of
    // C regenerates both.
    ctClass.addField(CtField.make("private static Map " + fieldName2 + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    // The method is looked up by its exact parameter types (ClassLoader, String). If the target
    // class lacks it, the lookup throws and processing stops.
    CtMethod m = ctClass.getDeclaredMethod("loadGeneratedRemoteBusinessClasses", cp.get(new String[]{ClassLoader.class.getName(), String.class.getName()}));

    // This block runs after a normal return, loading $2 through loader $1. The containsKey check
    // registers each business interface class only once, and only reloadable hierarchies are
    // tracked. The synchronized block makes the get-then-put on the reverse map atomic, so two
    // threads sharing a superinterface cannot each create a set and lose one. Any Throwable is
    // logged and not rethrown, so the original result is kept.
    m.insertAfter(
        "{" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  try {" +
        "    Class businessInterface = $1.loadClass($2);" +
        "    if (!" + fieldName1 + ".containsKey(businessInterface) && " + ReloaderUtil.class.getName() + ".isReloadableClassHierarchy(businessInterface)) {" +

        "      Collection ifaces = " + ReloaderUtil.class.getName() + ".getReloadableClassHierarchy(businessInterface);" +

        "      if (log.isEnabled())" +
        "        log.log(\"JRebel-GlassFish: EJBUtils is registering \" + MiscUtil.identityToString(businessInterface));" +

        "      " + fieldName1 + ".put(businessInterface, " + WeakUtil.class.getName() + ".createWeakHashSet(ifaces));" +

        "      for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
        "        Class iface = (Class) it.next();" +
        "        Set busIfaces;" +
        "        synchronized (" + fieldName2 + ") {" +
        "          busIfaces = " + fieldName2 + ".get(iface);" +
        "          if (busIfaces == null) {" +
        "            busIfaces = Collections.synchronizedSet(" + WeakUtil.class.getName() + ".createWeakHashSet());" +
        "            " + fieldName2 + ".put(iface, busIfaces);" +
        "          }" +
        "        }" +
        "        busIfaces.add(businessInterface);" +
        "      }" +

        "      ClassLoader cl = businessInterface.getClassLoader();" +
        "      String businessInterfaceName = businessInterface.getName();" +
        "      String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
        "      String wrapperClassName = getGeneratedRemoteWrapperName(businessInterfaceName);" +
        "      Reloader reloader = ReloaderFactory.getInstance();" +
        "      ReloadCheckListener listener = new " + MultiReloadCheckListener.class.getName() + "(ifaces);" +
        "      try {" +
        "        reloader.addReloadCheckListener(cl.loadClass(generatedRemoteIntfName), listener);" +
        "      } catch (Exception e) {}" +
        "      try {" +
        "        reloader.addReloadCheckListener(cl.loadClass(wrapperClassName), listener);" +
        "      } catch (Exception e) {}" +
        "      Class[] classes = (Class[]) ifaces.toArray(new Class[ifaces.size()]);" +
        "      ReloaderFactory.getInstance().addClassReloadListener(classes, new " + ctClass.getName() + "());" +
        "    }" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.errorEcho(t);" +
        "  }" +
        "}");
    // The enter call is placed at the start, and the exit call is inserted as a finally. The
    // "corba" monitor is therefore exited whether the method returns or throws.
    m.insertBefore(MonitorUtil.class.getName() + ".enter(\"corba\");");
    m.insertAfter(MonitorUtil.class.getName() + ".exit(\"corba\");", true);

    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));

    // The method returns at once when klass is in no registered hierarchy. It iterates over an
    // array copy of the set, so concurrent adds cannot disturb the loop. A business interface is
    // skipped when isReloadingAnyClass reports true for its hierarchy and klass. Otherwise the
    // remote interface is regenerated and then the wrapper, each in the business interface's own
    // loader. Each step has its own try, so a failed interface generation is logged and the
    // wrapper is still attempted.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
        "  Set busIfaces = (Set) __interfaceToBusinessInterfacesMap.get(klass);" +
        "  if (busIfaces == null)" +
        "    return;" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  for (Iterator it = Arrays.asList(busIfaces.toArray()).iterator(); it.hasNext(); ) {" +
        "    Class businessInterface = (Class) it.next();" +
        "    Collection ifaces = (Collection) __businessInterfaceToInterfacesMap.get(businessInterface);" +
        "    if (" + ReloaderUtil.class.getName() + ".isReloadingAnyClass(ifaces, klass))" +
        "      continue;" +
        "    ClassLoader appClassLoader = businessInterface.getClassLoader();" +
        "    String businessInterfaceName = businessInterface.getName();" +
        "    Class developerClass = businessInterface;" +
        "    String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
        "    String wrapperClassName = getGeneratedRemoteWrapperName(businessInterfaceName);" +
        "    try {" +
        "      com.sun.ejb.codegen.RemoteGenerator gen = new com.sun.ejb.codegen.RemoteGenerator(appClassLoader, businessInterfaceName);" +
        "      " + MonitorUtil.class.getName() + ".enter(\"corba\");" +
        "      try {" +
        "        Class generatedRemoteIntf = generateAndLoad(gen, generatedRemoteIntfName, appClassLoader, developerClass);" +
        "        log.log(\"JRebel-GlassFish: EJBUtils regenerated \" + MiscUtil.identityToString(generatedRemoteIntf));" +
        "      }" +
        "      finally {" +
        "        " + MonitorUtil.class.getName() + ".exit(\"corba\");" +
        "      }" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.error(t);" +
        "    }" +
        "    try {" +
        "      com.sun.ejb.codegen.Remote30WrapperGenerator gen = new com.sun.ejb.codegen.Remote30WrapperGenerator(appClassLoader, businessInterfaceName, generatedRemoteIntfName);" +
        "      String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
        "      " + MonitorUtil.class.getName() + ".enter(\"corba\");" +
        "      try {" +
        "        Class generatedRemoteWrapper = generateAndLoad(gen, wrapperClassName, appClassLoader, developerClass);" +
        "        log.log(\"JRebel-GlassFish: EJBUtils regenerated \" + MiscUtil.identityToString(generatedRemoteWrapper));" +
        "      }" +
        "      finally {" +
        "        " + MonitorUtil.class.getName() + ".exit(\"corba\");" +
        "      }" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.error(t);" +
        "    }" +
        "  }" +
        "}", ctClass));
  }
}
