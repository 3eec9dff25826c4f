/*
 * Instruments the EJB utility class so that generated remote business classes are rebuilt when
 * interfaces they depend on are reloaded. After loadGeneratedRemoteBusinessClasses returns, the
 * business interface and its reloadable hierarchy are recorded in two static weak maps: one
 * forward, and one reverse from each hierarchy member to business interfaces. A single listener
 * registered by the static initializer later uses the reverse map to find affected business
 * interfaces. It then regenerates their remote interface and wrapper. Loading and regeneration
 * both run inside the "corba" monitor, which the patched makeClass checks.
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

public class EjbUtilsCBP extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process (ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    String fieldBusIfaceToIfacesMap = "__businessInterfaceToInterfacesMap";
    // Maps each business interface to a weak set of its reloadable hierarchy. The map also serves
    // as the "already registered" marker, so each business interface is set up once. Weak keys let
    // an entry go once its class is unreachable.
    ctClass.addField(CtField.make("private static Map " + fieldBusIfaceToIfacesMap + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    String fieldIfaceToBusIfacesMap = "__interfaceToBusinessInterfacesMap";
    // Reverse index from each hierarchy member to a synchronized weak set of the business
    // interfaces whose hierarchy contains it; onClassEvent reads it.
    ctClass.addField(CtField.make("private static Map " + fieldIfaceToBusIfacesMap + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    
    // Both maps are static, so the one instance created during class initialization serves every
    // call. It is passed to the reloader directly rather than wrapped in a WeakReference.
    ctClass.getClassInitializer().insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new " + ctClass.getName() + "());");
    
    // Picks the overload taking a ClassLoader and a String. In the injected code, $1 is that
    // loader and $2 the business interface name.
    CtMethod m = ctClass.getDeclaredMethod("loadGeneratedRemoteBusinessClasses", cp.get(new String[] {ClassLoader.class.getName(), String.class.getName()}));
    // Runs only on normal return. The code loads the business interface and skips it if already
    // recorded or not part of a reloadable hierarchy. Otherwise it fills both maps and attaches
    // one MultiReloadCheckListener over the hierarchy to the generated remote interface and
    // wrapper, loaded through the business interface's loader. The synchronized block makes the
    // get-then-put of a missing reverse set atomic. Failing to load either generated class is
    // ignored, and any other Throwable is logged, not thrown.
    m.insertAfter(
      "{  Logger log = LoggerFactory.getInstance();" +
      "  try {" +
      "    Class businessInterface = $1.loadClass($2);" +
      "    if (!" + fieldBusIfaceToIfacesMap + ".containsKey(businessInterface) && " + ReloaderUtil.class.getName() + ".isReloadableClassHierarchy(businessInterface)) {" +
      "      Collection ifaces = " + ReloaderUtil.class.getName() + ".getReloadableClassHierarchy(businessInterface);" +
      "      if (log.isEnabled())" +
      "        log.log(\"" + "JRebel-GlassFish: " + "EJBUtils is registering \" + MiscUtil.identityToString(businessInterface));" +
      "      " + fieldBusIfaceToIfacesMap + ".put(businessInterface, " + WeakUtil.class.getName() + ".createWeakHashSet(ifaces));" +
      "      for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
      "        Class iface = (Class) it.next();" +
      "        Set busIfaces;" +
      "        synchronized (" + fieldIfaceToBusIfacesMap + ") {" +
      "          busIfaces = " + fieldIfaceToBusIfacesMap + ".get(iface);" +
      "          if (busIfaces == null) {" +
      "            busIfaces = Collections.synchronizedSet(" + WeakUtil.class.getName() + ".createWeakHashSet());" +
      "            " + fieldIfaceToBusIfacesMap + ".put(iface, busIfaces);" +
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
      "    }" +
      "  }" +
      "  catch (Throwable t) {" +
      "    log.errorEcho(t);" +
      "  }" +
      "}"
    );
    // Brackets the whole method in the "corba" monitor, so makeClass calls made during generation
    // see it active.
    m.insertBefore(MonitorUtil.class.getName () + ".enter(\"" + CodeGeneratorUtilCBP.MONITOR_ID + "\");");
    // The true flag makes exit run as a finally block, so the monitor is left even when the method
    // throws.
    m.insertAfter(MonitorUtil.class.getName () + ".exit(\"" + CodeGeneratorUtilCBP.MONITOR_ID + "\");", true);
    
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // Finds the business interfaces whose hierarchy contains the reloaded class and returns early
    // if there are none. It iterates over a copied array, so concurrent additions to the set do
    // not disturb the loop. A business interface is skipped while isReloadingAnyClass is true for
    // its hierarchy and the reloaded class. Otherwise its remote interface is regenerated, then
    // its wrapper, each inside the monitor and with its own catch, so the wrapper is still
    // attempted after a failure. For example, if X's hierarchy includes Y, reloading Y regenerates
    // X's remote interface and wrapper.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
      "  Set busIfaces = (Set) " + fieldIfaceToBusIfacesMap + ".get(klass);" +
      "  if (busIfaces == null)" +
      "    return;" +
      "  Logger log = LoggerFactory.getInstance();" +
      "  for (Iterator it = Arrays.asList(busIfaces.toArray()).iterator(); it.hasNext(); ) {" +
      "    Class businessInterface = (Class) it.next();" +
      "    Collection ifaces = (Collection) " + fieldBusIfaceToIfacesMap + ".get(businessInterface);" +
      "    if (" + ReloaderUtil.class.getName() + ".isReloadingAnyClass(ifaces, klass))" +
      "      continue;" +
      "    ClassLoader appClassLoader = businessInterface.getClassLoader();" +
      "    String businessInterfaceName = businessInterface.getName();" +
      "    Class developerClass = businessInterface;" +
      "    String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
      "    String wrapperClassName = getGeneratedRemoteWrapperName(businessInterfaceName);" +
      "    try {" +
      "      com.sun.ejb.codegen.RemoteGenerator gen = new com.sun.ejb.codegen.RemoteGenerator(appClassLoader, businessInterfaceName);" +
      "      " + MonitorUtil.class.getName () + ".enter(\"" + CodeGeneratorUtilCBP.MONITOR_ID + "\");" +
      "      try {" +
      "        Class generatedRemoteIntf = generateAndLoad(gen, generatedRemoteIntfName, appClassLoader, developerClass);" +
      "        log.log(\"" + "JRebel-GlassFish: " + "EJBUtils regenerated \" + MiscUtil.identityToString(generatedRemoteIntf));" +
      "      }" +
      "      finally {" +
      "        " + MonitorUtil.class.getName () + ".exit(\"" + CodeGeneratorUtilCBP.MONITOR_ID + "\");" +
      "      }" +
      "    }" +
      "    catch (Throwable t) {" +
      "      log.error(t);" +
      "    }" +
      "    try {" +
      "      com.sun.ejb.codegen.Remote30WrapperGenerator gen = new com.sun.ejb.codegen.Remote30WrapperGenerator(appClassLoader, businessInterfaceName, generatedRemoteIntfName);" +
      "      String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
      "      " + MonitorUtil.class.getName () + ".enter(\"" + CodeGeneratorUtilCBP.MONITOR_ID + "\");" +
      "      try {" +
      "        Class generatedRemoteWrapper = generateAndLoad(gen, wrapperClassName, appClassLoader, developerClass);" +
      "        log.log(\"" + "JRebel-GlassFish: " + "EJBUtils regenerated \" + MiscUtil.identityToString(generatedRemoteWrapper));" +
      "      }" +
      "      finally {" +
      "        " + MonitorUtil.class.getName () + ".exit(\"" + CodeGeneratorUtilCBP.MONITOR_ID + "\");" +
      "      }" +
      "    }" +
      "    catch (Throwable t) {" +
      "      log.error(t);" +
      "    }" +
      "  }" +
      "}"
    , ctClass));
  }
}
