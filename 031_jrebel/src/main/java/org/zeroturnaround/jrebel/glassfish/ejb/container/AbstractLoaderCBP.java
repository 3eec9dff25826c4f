/*
 * Adds a redeploy hook to the EJB loader class through bytecode edits. loadEjbs is patched to
 * register the loader with GlassFishReloader and to record every container it creates in a new
 * __containers list. Two added methods work from that list. One asks each container to check and
 * reload itself. The other builds containers for descriptors that lack one, resets JACC policies
 * per bundle, and reinitializes every recorded container. The security-manager call it uses
 * depends on which GlassFish API is present, and the caching policy is keyed on the same test.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.glassfish.deployment.JrApplication;

/**
 * Patches GlassFish's EJB {@code AbstractLoader}.
 */
public class AbstractLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * These imports let the generated source below use short class names, which Javassist's compiler
   * resolves against these packages.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("javax.security.jacc");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("com.sun.enterprise");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.instance");
    cp.importPackage("com.sun.enterprise.security");
    cp.importPackage("com.sun.enterprise.security.application");
    cp.importPackage("com.sun.enterprise.server.event");
    cp.importPackage("com.sun.enterprise.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Marks the patched class as a JrEjbApplication; the public no-argument methods added below
    // are generated on it.
    ctClass.addInterface(cp.get(JrEjbApplication.class.getName()));

    // Shared state: loadEjbs refills it, and both added methods read it and add to it.
    ctClass.addField(CtField.make("private List __containers;", ctClass));

    CtMethod loadEjbs = ctClass.getDeclaredMethod("loadEjbs");
    // Starts an empty list on each loadEjbs call, so containers from an earlier run are not kept.
    loadEjbs.insertBefore("{__containers = new ArrayList();}");

    loadEjbs.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createContainer".equals(m.getMethodName())) {
          // Records each container right after createContainer returns it, leaving the call's
          // result unchanged.
          m.replace("{  $_ = $proceed($$);  __containers.add($_);}");
        }
      }
    });
    // insertBefore places code at the very start, so this registration runs before the list reset
    // added earlier. The ExprEditor has already run and does not see this call.
    loadEjbs.insertBefore(GlassFishReloader.class.getName() + ".registerEjb((" + JrApplication.class.getName() + ") this.application, this);");

    // Iterates over a copy, so the list can change while containers reload without disturbing the
    // loop. Each element is cast to JrBaseContainer and asked to check and reload.
    ctClass.addMethod(CtNewMethod.make("public void jrEnsureAllContainerClassesAreReloaded() {    " + //
        "for (Iterator i = new ArrayList(__containers).iterator(); i.hasNext(); ) {      " + //
        JrBaseContainer.class.getName() + " container = (" + JrBaseContainer.class.getName() + ") i.next();      container.jrCheckAndReload();    }}", ctClass));

    // Beans that already have containers are skipped by class name. maxId is the largest low 16
    // bits of any nonzero unique id; a descriptor with id zero gets the application id ORed with
    // the next value, e.g. ids ending 0x0003 and 0x0007 give the new bean application id | 8. A
    // container is built only if the registry reports the id as unique, and failures are logged
    // per bean. The context class loader is ejbClassLoader during creation and is restored in
    // finally. Each bundle's policy then loses its excluded and unchecked parts, its containers'
    // security managers reinitialize, and the policy file is regenerated before every container
    // reinitializes.
    ctClass.addMethod(CtNewMethod
        .make(
            "public void jrReinitialize() {  " + //
                "Logger log = LoggerFactory.getLogger(\"GlassFish-AbstractLoader\");  " + //
                "log.info(\"Reinitializing EJB deployments: \" + MiscUtil.identityToString(this));  " + //
                "  Vector ejbs = application.getEjbDescriptors();  " + //
                "  ClassLoader savedContextClassLoader = Utility.setContextClassLoader(ejbClassLoader);  " + //
                "  try {    Set classNames = new HashSet();    " + //
                "  for (Iterator i = __containers.iterator(); i.hasNext();) {        classNames.add(((Container) i.next()).getEjbDescriptor().getEjbClassName());      }      " + //
                "log.debug(\"jdoe - classes = {}\", classNames);      " + //
                "ContainerFactory cf = Switch.getSwitch().getContainerFactory();      int maxId = 0;      " + //
                "for (Iterator i = ejbs.iterator(); i.hasNext();) {        EjbDescriptor desc = (EjbDescriptor) i.next();        " + //
                "long uid = desc.getUniqueId();        if (uid != 0) {          uid &= 0xFFFF;          " + //
                "if (maxId < uid) maxId = uid;        }      }     " + //
                "for (Iterator i = ejbs.iterator(); i.hasNext();) {       " + //
                "EjbDescriptor desc = (EjbDescriptor) i.next();       " + //
                "log.debug(\"jdoe - desc.getEjbClassName() {}\", desc.getEjbClassName());       " + //
                "if (!classNames.contains(desc.getEjbClassName())) {         " + //
                "long uid = desc.getUniqueId();         " + //
                "if (uid == 0) {           desc.setUniqueId(application.getUniqueId() | (++maxId));         }         " + //
                "if (registry.isUnique(desc.getUniqueId())) {           try {             " + //
                "log.info(\"Adding EJB container for: {}\", desc.getEjbClassName());" + //
                (isGf2(cp) ? //
                "             EJBSecurityManager sm = EJBSecurityManager.createManager(desc, true);"
                    : //
                    "             EJBSecurityManager sm = EJBSecurityManager.getInstance(desc);") + //
                "             notifyEjbEvent(EjbContainerEvent.BEFORE_EJB_CONTAINER_LOAD, desc);             " + //
                "Container c = cf.createContainer(desc, ejbClassLoader, sm, dynamicConfigContext);             " + //
                "notifyEjbEvent(EjbContainerEvent.AFTER_EJB_CONTAINER_LOAD, desc);             " + //
                "registry.addDescriptor2Container(desc, c);            " + //
                "__containers.add(c);             " + //
                "c.doAfterApplicationDeploy();           } catch (Exception e) {             " + //
                "log.error(null, e);           }         }       }     }   } catch (Throwable t) {     " + //
                "log.error(\"EJB Container re-initialization error\", t);   } finally {     " + //
                "Utility.setContextClassLoader(savedContextClassLoader);   }   " + //
                "log.info(\"Reinitializing security policy...\");   " + //
                "for (Iterator i = application.getEjbBundleDescriptors().iterator(); i.hasNext();) {    " + //
                " EjbBundleDescriptor desc = (EjbBundleDescriptor) i.next();     " + //
                "String polName = EJBSecurityManager.getContextID(desc);     " + //
                "log.info(\"Policy name: {}\", polName);     " + //
                "PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();" + //
                "     PolicyConfiguration pol = pcf.getPolicyConfiguration(polName, false);     pol.removeExcludedPolicy();     " + //
                "pol.removeUncheckedPolicy();    for (Iterator i = __containers.iterator(); i.hasNext();) {      " + //
                "BaseContainer container = (BaseContainer) i.next();      if (container.getEjbDescriptor().getEjbBundleDescriptor() == desc) {        " + //
                "((" + JrEJBSecurityManager.class.getName() + ") container.getSecurityManager()" + //
                ").jrReinitialize();      }    }    " + //
                "SecurityUtil.generatePolicyFile(polName);  " + //
                "}   " + //
                "for (Iterator i = __containers.iterator(); i.hasNext(); ) {     " + //
                JrBaseContainer.class.getName() + " container = (" + JrBaseContainer.class.getName() + ") i.next();     " + //
                "container.jrReinitializeContainer();   }  log.info(\"Reinitializing EJB deployments done: \" + MiscUtil.identityToString(this));}",
            ctClass));
  }

  /**
   * Returns true when EJBSecurityManager declares createManager. A missing class or method throws
   * NotFoundException and gives false, which selects getInstance in jrReinitialize.
   */
  private static boolean isGf2(ClassPool cp) {
    try {
      cp.get("com.sun.enterprise.security.application.EJBSecurityManager").getDeclaredMethod("createManager");
      return true;
    } catch (NotFoundException ignored) {
      return false;
    }
  }

  /**
   * Cached bytecode is keyed on that flag, since the generated jrReinitialize source differs
   * between the two cases.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.keyOnFlags(isGf2(cp));
  }
}
