/*
 * Rewrites the bean info class with Javassist so that its instances follow class reloads. Each
 * constructed instance registers itself as a class reload listener. After `prepare`, the instance
 * records its home, remote, local and local-home interface classes and their parent interfaces,
 * plus a map from generated class-name fields to those interfaces. The added `beforeCheck` uses
 * that map to have the reloader check an interface and its parents. The added `__updateInterface`
 * clears and rebuilds the method tables when a recorded interface changes. Until `prepare` has
 * run, both sets are empty and both added methods do nothing.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClientDrivenBeanInfoImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source strings use short names such as Set, HashMap,
    // WeakReference, Logger and ReloaderUtil.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The prefix is fixed at patch time from the patched class's simple name, so a class named Foo
    // logs as "Weblogic-Foo".
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"Weblogic-" + ctClass.getSimpleName() + "\");", ctClass));

    // Each interface is loaded through this plugin's loader and then looked up in the pool by
    // name. `beforeCheck` is added below, and `onClassEvent` and `priority` are added by the
    // subclass.
    ctClass.addInterface(cp.get(classForName("org.zeroturnaround.javarebel.ClassEventListener").getName()));
    ctClass.addInterface(cp.get(classForName("org.zeroturnaround.javarebel.ReloadCheckListener").getName()));

    // Both start empty, so lookups before `prepare` find nothing and the added methods do nothing.
    ctClass.addField(CtField.make("private Set __interfaces = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private Map __businessInterfaceNames = new HashMap();", ctClass));

    for (CtConstructor c : ctClass.getDeclaredConstructors()) {

      // The code runs at the end of every declared constructor, so each instance registers itself.
      // It is wrapped in a WeakReference, so the registration alone does not hold the instance
      // strongly.
      c.insertAfter("{ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));" +
          "jrLogger.log(\"ClassEventListener registered\");" +
          "}");

    }

    // Only non-null interfaces become map keys, and their keys are the matching generated
    // class-name fields. Any failure is logged, so `prepare` keeps its own outcome.
    ctClass.getDeclaredMethod("prepare").insertAfter(
        "{" +
            "try {" +
            "Set ifaces = new HashSet();" +
            "ifaces.add(this.remoteInterfaceClass);" +
            "ifaces.add(this.homeInterfaceClass);" +
            "ifaces.add(this.localInterfaceClass);" +
            "ifaces.add(this.localHomeInterfaceClass);" +
            "ifaces = ReloaderUtil.withParentInterfaces(ifaces);" +
            "__interfaces = ifaces;" +
            "if (remoteInterfaceClass != null)" +
            "__businessInterfaceNames.put(ejbObjectClassName, remoteInterfaceClass);" +
            "if (localInterfaceClass != null)" +
            "__businessInterfaceNames.put(" + getFieldNameOfLocalClassName(ctClass) + ", localInterfaceClass);" +
            "if (homeInterfaceClass != null)" +
            "__businessInterfaceNames.put(homeClassName, homeInterfaceClass);" +
            "if (localHomeInterfaceClass != null)" +
            "__businessInterfaceNames.put(localHomeClassName, localHomeInterfaceClass);" +
            "} catch (Throwable t) {" +
            "jrLogger.errorEcho(t);" +
            "}" +
            "}");

    // Use initializeAllMethodInfos() when the class declares it, otherwise initializeMethodInfos()
    String m = "initializeMethodInfos";
    // A missing method is reported only as NotFoundException, so it is swallowed and `m` keeps the
    // fallback name.
    try {
      ctClass.getDeclaredMethod("initializeAllMethodInfos");
      m = "initializeAllMethodInfos";
    } catch (NotFoundException e) { }

    // The four method maps are cleared before the rebuild. If the rebuild or the default
    // transaction attribute step throws, the maps may be left empty or partial, and the error is
    // only logged.
    ctClass.addMethod(CtNewMethod.make(
        "public void __updateInterface(Class iface) {" +
            "if (__interfaces.contains(iface)) {" +
            "if (jrLogger.isEnabled())" +
            "jrLogger.log(\"Refreshing methods info for '\" + iface.getName() + \"'\");" +
            "try {" +
            "remoteMethods.clear();" +
            "homeMethods.clear();" +
            "localMethods.clear();" +
            "localHomeMethods.clear();" +
            m + "();" +
            "assignDefaultTXAttributesIfNecessary();" +
            "} catch (Throwable t) {" +
            "jrLogger.echoPrefix(\"Could not refresh methods info for '\" + iface.getName() + \"':\");" +
            "jrLogger.errorEcho(t);" +
            "}" +
            "}" +
            "}", ctClass));

    // When the checked class name belongs to a recorded interface, the reloader checks that
    // interface and its parents.
    ctClass.addMethod(CtNewMethod.make(
        "public void beforeCheck(ClassLoader cl, String className) {" +
            "Class iface = (Class) __businessInterfaceNames.get(className);" +
            "if (iface != null) {" +
            "Collection ifaces = ReloaderUtil.withParentInterfaces(iface);" +
            "for (Iterator it = ifaces.iterator(); it.hasNext();)" +
            "ReloaderFactory.getInstance().checkAndReload((Class) it.next());" +
            "}" +
            "}", ctClass));
  }

  /**
   * Picks, at patch time, which field name goes into the `prepare` code: `ejbLocalObjectClassName`
   * when the class declares it, otherwise `localClassName`.
   */
  private String getFieldNameOfLocalClassName(CtClass ctClass) {
    final String WEBLOGIC_10 = "ejbLocalObjectClassName";
    final String WEBLOGIC_9 = "localClassName";
    try {
      ctClass.getDeclaredField(WEBLOGIC_10);
      return WEBLOGIC_10;
    } catch (NotFoundException e) {
      return WEBLOGIC_9;
    }
  }

  /**
   * Resolves the class through this class's loader. A missing class is rethrown as
   * NoClassDefFoundError with the original cause attached, which aborts `process`.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException localClassNotFoundException) {
      NoClassDefFoundError localNoClassDefFoundError = new NoClassDefFoundError();
      localNoClassDefFoundError.initCause(localClassNotFoundException);
      throw localNoClassDefFoundError;
    }
  }
}
