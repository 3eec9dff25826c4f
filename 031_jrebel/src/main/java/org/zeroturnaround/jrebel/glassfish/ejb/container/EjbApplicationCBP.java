/*
 * Instruments EjbApplication so each instance registers itself with GlassFishReloader when
 * constructed and gains two reload entry points. jrReinitializeContainers asks every existing
 * container to reinitialize itself. jrReinitialize reloads the bundle's EJB descriptors, creates
 * and starts containers for bean classes that have none yet, rebuilds the JACC policy and rebinds
 * component namespaces. Both methods set the application class loader as context loader, wrap any
 * Throwable in a RuntimeException and restore the previous loader in finally. Server API
 * differences are resolved while instrumenting, by probing the class pool and splicing in the
 * matching source.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrBaseContainer;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrEJBSecurityManager;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrEjbApplication;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrJCDIService;

/**
 * Adds jrReinitialize method to EjbApplication
 */
public class EjbApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source use simple names; both JACC packages are imported so
    // PolicyConfigurationFactory and PolicyConfiguration resolve from whichever one the server
    // provides.
    cp.importPackage("java.util");
    cp.importPackage("jakarta.security.jacc");
    cp.importPackage("javax.security.jacc");
    cp.importPackage("org.glassfish.ejb.security.application");
    cp.importPackage("org.glassfish.ejb.startup");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("org.glassfish.ejb.deployment.descriptor");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.container.common.spi");
    cp.importPackage("com.sun.enterprise.security");
    cp.importPackage("com.sun.enterprise.security.ee");
    cp.importPackage("com.sun.enterprise.util");
    cp.importPackage("org.glassfish.internal.data");
    cp.importPackage("com.sun.enterprise.container.common.spi.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Declares JrEjbApplication so that the methods added below can be reached through that type.
    ctClass.addInterface(cp.get(JrEjbApplication.class.getName()));

    // Only super-calling constructors get the hook, so registration happens once per instance;
    // because it is inserted after the body, ejbBundle has been assigned by the time registerEjb
    // reads its application.
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        c.insertAfter(
                "" + GlassFishReloader.class.getName() + ".registerEjb((" + JrApplication.class.getName() + ") this.ejbBundle.getApplication(), this);"
        );
      }
    }

    // Reinitialize containers
    ctClass.addMethod(CtNewMethod.make(
            "public void jrReinitializeContainers() {"
                    + "  Logger log = LoggerFactory.getLogger(\"GlassFish-EjbApplication\");"
                    + "  log.info(\"Reinitializing containers for: {}\", getEjbBundleDescriptor().getName());"
                    + "  ClassLoader savedContextClassLoader = Utility.setContextClassLoader(ejbAppClassLoader);"
                    + "  try {"
                    + "    for (Iterator i = containers.iterator(); i.hasNext(); ) {"
                    + "      " + JrBaseContainer.class.getName() + " container = (" + JrBaseContainer.class.getName() + ") i.next();"
                    + "      container.jrReinitializeContainer();"
                    + "    }"
                    + "  } catch(Throwable t) {"
                    + "    throw new RuntimeException(\"EJB Container re-initialization error\", t);"
                    + "  } finally {"
                    + "    Utility.setContextClassLoader(savedContextClassLoader);"
                    + "  }"
                    + "  log.info(\"Reinitializing containers done: {}\", getEjbBundleDescriptor().getName());"
                    + "}",
            ctClass
    ));

    // When the plain SecurityUtil class is missing and the ee SecurityUtil does not declare
    // generatePolicyFile, isGf621 is true and the generatePolicyFile call is left out of
    // jrReinitialize; the policy is still cleared and rebuilt through each container's security
    // manager.
    boolean isGf621 = cp.getOrNull("com.sun.enterprise.security.SecurityUtil") == null &&
            !JavassistUtil.hasDeclaredMethod(cp.getOrNull("com.sun.enterprise.security.ee.SecurityUtil"), "generatePolicyFile");

    // This flag is true when SingletonLifeCycleManager does not declare fillAdjacencyMatrix; when
    // it is false, jrReinitialize clears the manager's cached "adj" field by reflection after each
    // new singleton container is added.
    boolean refactoredSingletonLifeCycleManager = !JavassistUtil.hasDeclaredMethod(cp.getOrNull("org.glassfish.ejb.startup.SingletonLifeCycleManager"), "fillAdjacencyMatrix");

    // CDIService is used as the lookup key when that class exists, JCDIService otherwise; the
    // service found is cast to JrJCDIService so each new descriptor can be registered with Weld
    // before its container is created.
    String cdiService = cp.getOrNull("com.sun.enterprise.container.common.spi.CDIService") != null ?
            "com.sun.enterprise.container.common.spi.CDIService" : "com.sun.enterprise.container.common.spi.JCDIService";

    // getContextID is called on AuthorizationUtil only when that class exists and declares the
    // method; otherwise the call goes to SecurityUtil, resolved through the imported packages.
    CtClass authorizationUtil = cp.getOrNull("com.sun.enterprise.security.ee.authorization.AuthorizationUtil");
    String getContextIDOwner = authorizationUtil != null &&
            JavassistUtil.hasDeclaredMethod(authorizationUtil, "getContextID")
            ? "com.sun.enterprise.security.ee.authorization.AuthorizationUtil" : "SecurityUtil";

    // jrReinitialize assigns ejbs again from ejbBundle.getEjbs(), so the field's final modifier
    // has to be removed first.
    JavassistUtil.removeFinalModifer(ctClass, "ejbs");
    // Containers are matched to descriptors by EJB class name, so only classes without a container
    // get a new one. The highest low 16 bits of every non-zero descriptor id becomes maxId. For
    // example, ids whose low parts are 3 and 7 give maxId 7, so the next new descriptor with id 0
    // receives application.getUniqueId() | 8, and the one after that | 9. Each new container is
    // started, and a singleton container is also handed to singletonLCM.
    ctClass.addMethod(CtNewMethod.make(
            "public void jrReinitialize() {"
                    + "  Logger log = LoggerFactory.getLogger(\"GlassFish-EjbApplication\");"
                    + "  log.info(\"Reinitializing application: {}\", getEjbBundleDescriptor().getName());"
                    + "  "
                    + "  ClassLoader savedContextClassLoader = Utility.setContextClassLoader(ejbAppClassLoader);"
                    + "  "
                    + "  try {"
                    + "    ejbs = ejbBundle.getEjbs();"
                    + "    Set classNames = new HashSet();"
                    + "    for (Iterator i = containers.iterator(); i.hasNext(); ) {"
                    + "      classNames.add(((Container) i.next()).getEjbDescriptor().getEjbClassName());"
                    + "    }"
                    + "    int maxId = 0;"
                    + "    for (Iterator i = ejbBundle.getApplication().getEjbDescriptors().iterator(); i.hasNext();) {"
                    + "      EjbDescriptor desc = (EjbDescriptor) i.next();"
                    + "      long uid = desc.getUniqueId();"
                    + "      if (uid != 0) {"
                    + "        uid = uid & 0x0000FFFF;"
                    + "        if (maxId < uid) maxId = uid;"
                    + "      }"
                    + "    }"
                    + "    Application application = ejbBundle.getApplication();"
                    + "    "
                    + "    for (Iterator i = ejbs.iterator(); i.hasNext(); ) {"
                    + "      EjbDescriptor desc = (EjbDescriptor) i.next();"
                    + "      if (!classNames.contains(desc.getEjbClassName())) {"
                    + "        long uid = desc.getUniqueId();"
                    + "        if (uid == 0) {"
                    + "          desc.setUniqueId(application.getUniqueId() | ++maxId);"
                    + "        }"
                    + "        log.info(\"Adding container for class: {}\", desc.getEjbClassName());"
                    + JrJCDIService.class.getName() + " jcdiService = ((" + JrJCDIService.class.getName() + ") services.getService(" + cdiService + ".class, new java.lang.annotation.Annotation[0]));"
                    + "        jcdiService.jrRegisterNewEjbDescriptorWithWeld(desc);"
                    + "        ContainerFactory ejbContainerFactory = (ContainerFactory) this.services.getService(ContainerFactory.class, desc.getContainerFactoryQualifier(), new java.lang.annotation.Annotation[0]);"
                    + "        Container container = ejbContainerFactory.createContainer(desc, this.ejbAppClassLoader, dc);"
                    + "        containers.add(container);"
                    + "        container.startApplication(true);"
                    + ""
                    + "        if (container instanceof AbstractSingletonContainer) {"
                    + "          singletonLCM.addSingletonContainer(this, (AbstractSingletonContainer) container);"
                    // Older SingletonLifeCycleManager caches its adjacency matrix in "adj"; reset it
                    + (refactoredSingletonLifeCycleManager ? "" :
                    "          java.lang.reflect.Field f = singletonLCM.getClass().getDeclaredField(\"adj\");"
                            + "          f.setAccessible(true);"
                            + "          f.set(singletonLCM, null);")
                    + "        }"
                    + "      }"
                    + "    }"
                    + "    "
                    + "    String polName = " + getContextIDOwner + ".getContextID(ejbBundle);"
                    + "    log.info(\"Regenerating security policy: {}\", polName);"
                    + "    PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();"
                    + "    PolicyConfiguration pol = pcf.getPolicyConfiguration(polName, false);"
                    + "    pol.removeExcludedPolicy();"
                    + "    pol.removeUncheckedPolicy();"
                    + "    for (Iterator i = containers.iterator(); i.hasNext(); ) {"
                    + "      ((" + JrEJBSecurityManager.class.getName() + ") ((BaseContainer) i.next()).getSecurityManager()).jrReinitialize();"
                    + "    }"
                    + (isGf621 ? "" : "      SecurityUtil.generatePolicyFile(polName);")

                    + "     ComponentEnvManager compEnvManager = (ComponentEnvManager) services.getService(ComponentEnvManager.class, new java.lang.annotation.Annotation[0]);"
                    + "     compEnvManager.bindToComponentNamespace(ejbBundle);"
                    + "     Object rootDesc = ejbBundle.getModuleDescriptor().getDescriptor();"
                    + "     if ((rootDesc != ejbBundle) && ((rootDesc instanceof WebBundleDescriptor))) {"
                    + "       WebBundleDescriptor webBundle = (WebBundleDescriptor)rootDesc;"
                    + "       compEnvManager.bindToComponentNamespace(webBundle);"
                    + "     }"

                    + "    } catch (Throwable t) {"
                    + "      throw new RuntimeException(\"EJB Container re-initialization error\", t);"
                    + "    } finally {"
                    + "      Utility.setContextClassLoader(savedContextClassLoader);"
                    + "    }"
                    + "  log.info(\"Reinitializing application done: {}\", getEjbBundleDescriptor().getName());"
                    + "}",
            ctClass
    ));
  }
}
