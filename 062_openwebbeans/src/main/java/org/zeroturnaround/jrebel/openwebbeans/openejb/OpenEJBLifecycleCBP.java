/*
 * Rewrites an OpenEJB CDI lifecycle class with Javassist so it can redeploy CDI beans after
 * application classes change. process first sets isOEjb460OrNewer, because most of the generated
 * source branches on it. It then imports packages into the ClassPool and adds stub methods to
 * three OpenWebBeans classes. Last it adds fields, hooks and methods to the lifecycle. The added
 * startApplication and stopApplication hooks record or clear a StartupObject and register or
 * remove the lifecycle with OpenWebBeansReloader. restartApplication uses that StartupObject and
 * the helper's reloaded classes to remove beans, clear caches, rescan, redeploy and validate.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.openwebbeans.JrDeploy;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansReloader;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAbstractOwbBean;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAnnotatedElementFactory;

// Transformer for OpenEJBLifecycle
public class OpenEJBLifecycleCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * Used only for the debug message in initIsOEjb460.
     */
    private static final Logger log = LoggerFactory.getLogger("OpenEjb");
    /**
     * Instance state shared between process and the helpers it calls, so it is only meaningful
     * after initIsOEjb460 has run for the current class.
     */
    private boolean isOEjb460OrNewer;

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Must run before everything else, since setClassEventListener,
        // implementJrOpenEJBLifecycle and implementValidation all choose their generated source
        // from this flag.
        initIsOEjb460(ctClass);
        // Imports let the injected source strings use short names such as Set, BeanContext,
        // StartupObject and Bean; some entries are full class names, including a nested class
        // written with $, so those exact names resolve.
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.apache.openejb");
        cp.importPackage("org.apache.openejb.cdi");
        cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.openejb");
        cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.cbp");
        cp.importPackage("org.apache.webbeans.container.BeanManagerImpl");
        cp.importPackage("org.apache.webbeans.exception.WebBeansConfigurationException");
        cp.importPackage("org.apache.webbeans.decorator.DecoratorsManager");
        cp.importPackage("org.apache.webbeans.intercept.InterceptorsManager");
        cp.importPackage("org.apache.webbeans.intercept.InterceptorResolutionService$BeanInterceptorInfo");
        cp.importPackage("org.apache.webbeans.portable.AbstractProducer");
        cp.importPackage("org.apache.webbeans.portable.InjectionTargetImpl");
        cp.importPackage("javax.enterprise.inject.spi");

        // restartApplication calls these two methods on beanManager, so they must exist on
        // BeanManagerImpl in this same pool for that source to compile; the bodies added here
        // return null.
        CtClass beanManagerClass = cp.get("org.apache.webbeans.container.BeanManagerImpl");
        beanManagerClass.addMethod(CtMethod.make("public Bean jrGetBeanByBeanClassName(String name) {"
            + " return null;"
            + "}", beanManagerClass));
        beanManagerClass.addMethod(CtMethod.make("public Set jrGetAllBeansByBeanClassName(String name) {"
            + " return null;"
            + "}", beanManagerClass));

        // Added for the same reason: restartApplication calls jrClearInterceptorsFor and
        // jrClearDecoratorsFor, and the bodies added here do nothing.
        CtClass interceptorsManager = cp.get("org.apache.webbeans.intercept.InterceptorsManager");
        interceptorsManager.addMethod(CtMethod.make("public void jrClearInterceptorsFor(Bean changedBean) {}", interceptorsManager));

        CtClass decoratorsManager = cp.get("org.apache.webbeans.decorator.DecoratorsManager");
        decoratorsManager.addMethod(CtMethod.make("public void jrClearDecoratorsFor(Bean changedBean) {}", decoratorsManager));

        // The helper deploys through this lifecycle's jrDeploy, added below.
        ctClass.addInterface(cp.get(JrDeploy.class.getName()));
        // Field initializers run in declaration order, so __helper must be declared before __cel,
        // which is built from it.
        ctClass.addField(CtField.make("private LifecycleHelper __helper = new LifecycleHelper(this);", ctClass));
        ctClass.addField(CtField.make("private final ClassEventListener __cel = WeakUtil.weakCEL(__helper);", ctClass));
        // Zero means checkReloadPeriod has not yet been called; the field is volatile because it
        // is read and written from generated methods without locking.
        ctClass.addField(CtField.make("private volatile long lastReload = 0L;", ctClass));

        // Both calls compile source that refers to __cel, __helper and lastReload, so the fields
        // above must be added first.
        setClassEventListener(cp, ctClass);
        implementJrOpenEJBLifecycle(cp, ctClass);
    }

    private void setClassEventListener(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        // Newer style: at the end of each constructor that calls super, where field initializers
        // have already run, the listener is handed to the deployer through the JrBeansDeployer
        // cast.
        if(isOEjb460OrNewer) {
            for (CtConstructor constructor : ctClass.getConstructors()) {
                if (constructor.callsSuper()) {
                    constructor.insertAfter("((" + JrBeansDeployer.class.getName() + ")deployer).__jrSetClassListener(__cel);");
                }
            }
        } else {
            // Older style: before deployManagedBeans runs, the listener is registered for the
            // classes in $1 plus each EJB's bean class. For example, $1 {A, B} and one EJB with
            // bean class B gives {A, B}, because the HashSet drops the duplicate.
            ctClass.getDeclaredMethod("deployManagedBeans").insertBefore(
                "Set jrSet = new HashSet($1);" +
                "Iterator it = ejbs.iterator();" +
                "while (it.hasNext()) {" +
                "  BeanContext ejb = (BeanContext)it.next();" +
                "  jrSet.add(ejb.getBeanClass());" +
                "}" +
                "Class[] jrClasses = (Class[])jrSet.toArray(new Class[jrSet.size()]);" +
                "ReloaderFactory.getInstance().addClassReloadListener(jrClasses, __cel);"
            );
        }
    }

    private void implementJrOpenEJBLifecycle(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        // Declares the interface the generated methods below satisfy; Javassist does not check
        // that its methods exist when it is added.
        ctClass.addInterface(cp.get(JrOpenEJBLifecycle.class.getName()));
        ctClass.addField(CtField.make("private volatile StartupObject __startupObject = null;", ctClass));
        // Only a StartupObject argument is recorded, and only then is the lifecycle ($0)
        // registered with the reloader.
        ctClass.getDeclaredMethod("startApplication").insertBefore("if ($1 instanceof StartupObject) {"
            + " __startupObject = (StartupObject)$1;"
            + " " + OpenWebBeansReloader.class.getName() + ".registerOpenEJBLifecycle($0);"
            + "}");

        // Clearing the field first makes a later restartApplication on this lifecycle log and
        // return early instead of rescanning.
        ctClass.getDeclaredMethod("stopApplication").insertBefore("__startupObject = null;"
            + OpenWebBeansReloader.class.getName() + ".removeOpenEJBLifecycle($0);");

        ctClass.addMethod(CtNewMethod.make("public org.apache.webbeans.container.BeanManagerImpl getBeanManager() {"
            + " return webBeansContext.getBeanManagerImpl();"
            + "}", ctClass));

        // Gives an empty list before startApplication or after stopApplication instead of failing
        // on a null StartupObject.
        ctClass.addMethod(CtNewMethod.make("public List getEjbJarInfos() {"
            + " if (__startupObject == null)"
            + "   return new ArrayList();"
            + " return __startupObject.getAppInfo().ejbJars;"
            + "}", ctClass));

        if (isOEjb460OrNewer) {
            // Deploys through the deployer and ignores includeStartup. The trace message shows the
            // set itself for 10 classes or fewer, and otherwise only a count, for example "12
            // classes".
            ctClass.addMethod(CtNewMethod.make("public void jrDeploy(Set classes, boolean includeStartup) {"
                + " String message = classes.size() > 10 ? classes.size() + \" classes\" : classes.toString();"
                + " LoggerFactory.getLogger(\"OpenWebBeans\").trace(\"(re)deploying classes: \" + message);"
                + " ((" + JrBeansDeployer.class.getName() + ")deployer).__jrDeployMultipleTypes(scannerService, classes);"
                +"}", ctClass));
        } else {
            // With includeStartup false, managed beans are deployed with an empty EJB list. With
            // true, the startup's bean contexts are used, and nothing is deployed if no startup is
            // recorded. checkSpecializations runs in every case.
            ctClass.addMethod(CtNewMethod.make("public void jrDeploy(Set classes, boolean includeStartup) {"
                + " String message = classes.size() > 10 ? classes.size() + \" classes\" : classes.toString();"
                + " LoggerFactory.getLogger(\"OpenWebBeans\").trace(\"(re)deploying classes: \" + message);"
                + " if(!includeStartup) {"
                + "   List ejbs = new ArrayList();"
                + "   deployManagedBeans(classes, ejbs);"
                + "  } else if (__startupObject != null) {"
                + "   deployManagedBeans(classes, __startupObject.getBeanContexts());"
                + " }"
                + " this.deployer.checkSpecializations(this.scannerService);"
                +"}", ctClass));
        }

        // The check interval is read once here and written into the source as a constant. Example
        // with interval 2000: the first call stores, say, 10000 and returns false; a call at 11500
        // returns false; a call at 12001 returns true and stores 12001.
        ctClass.addMethod(CtNewMethod.make("public boolean checkReloadPeriod() {"
            + " if (lastReload == 0) { "
            + "   lastReload = System.currentTimeMillis();"
            + "   return false;"
            + " } "
            + " if (lastReload + " + ConfigurationFactory.getInstance().getCheckInterval() + " < System.currentTimeMillis()) { "
            + "   lastReload = System.currentTimeMillis();"
            + "   return true;"
            + " }"
            + " return false;"
            + "}", ctClass));

        // Added only when the class declares no afterStartApplication, because restartApplication
        // calls it by that name.
        if (!JavassistUtil.hasDeclaredMethod(ctClass, "afterStartApplication")) {
            ctClass.addMethod(CtNewMethod.make("private void afterStartApplication(Object startupObject) {"
                + " if (this.beanManager instanceof WebappBeanManager) {"
                + "   ((WebappBeanManager) this.beanManager).afterStart();"
                + " }"
                + "}", ctClass));
        }

        // Must come before restartApplication is compiled, which calls jrValidate; likewise
        // jrLogger must be added before that method uses it.
        implementValidation(ctClass);
        ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"OpenWebBeans\");", ctClass));

        // Reads __startupObject once into localStartup, so later steps use one StartupObject even
        // if stopApplication clears the field meanwhile; the field is checked again before
        // rescanning. Changed classes are the added ones plus the helper's reloaded ones, for
        // example added {X} and reloaded {Y} give {X, Y}. If both that set and removedClasses are
        // empty, it returns before any cache is touched. A WebBeansConfigurationException whose
        // message contains "is already defined" is only logged; any other is rethrown. On newer
        // versions the CdiEjbBean of each startup bean context is copied onto the latest one, and
        // initInternals is added only when isOEjb470OrNewer finds it.
        ctClass.addMethod(CtNewMethod.make("public Set restartApplication(Set addedClasses, Set removedClasses) {"
            + " StartupObject localStartup = __startupObject;"
            + " if (localStartup == null) {"
            + "   jrLogger.info(\"skip restart on an old lifecycle\");"
            + "   return Collections.emptySet();"
            + " }"
            + " __helper.resetFactory((" + JrAnnotatedElementFactory.class.getName() + ")webBeansContext.getAnnotatedElementFactory());"
            + " Set changedClasses = new HashSet();"
            + " changedClasses.addAll(addedClasses);"
            + " changedClasses.addAll(__helper.getReloadedClasses());"
            + " if (changedClasses.isEmpty() && removedClasses.isEmpty()) {"
            + "   return changedClasses;"
            + " }"
            + " jrLogger.info(\"Clearing caches and resetting dependencies before restarting\");"
            + " for (Iterator it = beanManager.getBeans().iterator();it.hasNext();){"
            + "   ((" + JrAbstractOwbBean.class.getName() + ")it.next()).resetDependencies();"
            + " }"
            + " beanManager.getInjectionResolver().clearCaches();"
            + " webBeansContext.getAlternativesManager().clear();"
            + " for (Iterator it = removedClasses.iterator(); it.hasNext();) {"
            + "  String removedBeanName = (String) it.next();"
            + "  jrLogger.info(\"Removing bean with name: {}\", removedBeanName);"
            + "  Set beansToRemove = beanManager.jrGetAllBeansByBeanClassName(removedBeanName);"
            + "  for (Iterator it = beansToRemove.iterator(); it.hasNext();) {"
            + "   Bean removedBean = (Bean) it.next();"
            + "   jrLogger.info(\"Removing bean: {}\", removedBean);"
            + "   beanManager.getBeans().remove(removedBean);"
            + "   webBeansContext.getDecoratorsManager().jrClearDecoratorsFor(removedBean);"
            + "   webBeansContext.getInterceptorsManager().jrClearInterceptorsFor(removedBean);"
            + "  }"
            + " }"
            + " for (Iterator it = changedClasses.iterator(); it.hasNext();) {"
            + "  String changedClassName = (String) it.next();"
            + "  Bean changedBean = beanManager.jrGetBeanByBeanClassName(changedClassName);"
            + "  if (changedBean != null) {"
            + "   webBeansContext.getDecoratorsManager().jrClearDecoratorsFor(changedBean);"
            + "   webBeansContext.getInterceptorsManager().jrClearInterceptorsFor(changedBean);"
            + "  }"
            + " }"
            + " if (__startupObject == null) {"
            + "   jrLogger.info(\"skip restart on an old lifecycle\");"
            + "   return changedClasses;"
            + " }"
            + " CdiPlugin cdiPlugin = (CdiPlugin) this.webBeansContext.getPluginLoader().getEjbPlugin();"
            + " cdiPlugin.configureDeployments(localStartup.getBeanContexts());"
            + " try {"
            + "  if ((this.scannerService instanceof CdiScanner)) {"
            + "    jrLogger.info(\"prep rescanning with existing CdiScanner '{}'\", MiscUtil.identityToString(this.scannerService));"
            + "    CdiScanner service = (CdiScanner) this.scannerService;"
            + "    service.init(localStartup);"
            + "  } else {"
            + "    jrLogger.info(\"prep rescanning with new CdiScanner instance\");"
            + "    new CdiScanner().init(localStartup);"
            + "  }"
            + " } catch (WebBeansConfigurationException e) {"
            + "  if (e.getMessage().contains(\"is already defined\")) {"
            + "    jrLogger.warn(\"Got WebBeansConfigurationException on restartApplication, safe to ignore on TomEE 1: {}\", e.getMessage());"
            + "  } else {"
            + "    throw e;"
            + "  }"
            + " }"
            + " this.scannerService.scan();"
            + " __helper.deploy(scannerService.getBeanClasses(), changedClasses, removedClasses);"
            + " afterStartApplication(localStartup);"
            + " jrValidate(changedClasses);"
            + (isOEjb460OrNewer ? "for (Iterator it = localStartup.getBeanContexts().iterator(); it.hasNext();) {"
            + "  BeanContext startupBeanContext = (BeanContext) it.next();"
            + "  BeanContext latestBeanContext = OpenEjbReloader.getEjbBeanContext(localStartup.getAppInfo().appId, startupBeanContext);"
            + "  CdiEjbBean cdiEjbBean = (CdiEjbBean) startupBeanContext.get(CdiEjbBean.class);"
            + "  latestBeanContext.set(CdiEjbBean.class, cdiEjbBean);"
            + "  if (cdiEjbBean != null) {"
            + "   latestBeanContext.mergeOWBAndOpenEJBInfo();"
            + "   latestBeanContext.set(InterceptorResolutionService$BeanInterceptorInfo.class, ((InjectionTargetImpl) cdiEjbBean.getInjectionTarget()).getInterceptorInfo());"
            + (isOEjb470OrNewer(cp) ? "cdiEjbBean.initInternals();" : "")
            + "   }"
            + "}" : "")
            + " return changedClasses;"
            + "}", ctClass));


        // Compiling fails when StartupObject lacks getClassLoader, and the catch then builds the
        // AppContext variant; both return null when no startup is recorded.
        try {
            ctClass.addMethod(CtNewMethod.make("public ClassLoader getApplicationClassLoader() {"
                + " if (__startupObject != null) {"
                + "   return __startupObject.getClassLoader();"
                + " }"
                + " return null;"
                + "}", ctClass));
        } catch (CannotCompileException e) {
            // StartupObject has no getClassLoader(), go through the AppContext instead
            ctClass.addMethod(CtNewMethod.make("public ClassLoader getApplicationClassLoader() {"
                + " if (__startupObject != null) {"
                + "   return __startupObject.getAppContext().getClassLoader();"
                + " }"
                + " return null;"
                + "}", ctClass));
        }
    }

    /**
     * When the lifecycle declares either field, validation is skipped for a WebappWebBeansContext;
     * otherwise jrShouldValidate always returns true.
     */
    private void implementValidation(CtClass ctClass) throws CannotCompileException {
        if (JavassistUtil.hasDeclaredField(ctClass, "skipClassNotFoundError")
            || JavassistUtil.hasDeclaredField(ctClass, "OPENEJB_CDI_SKIP_CLASS_NOT_FOUND")) {
            ctClass.addMethod(CtNewMethod.make("private boolean jrShouldValidate() {"
                + " return !(webBeansContext instanceof WebappWebBeansContext);"
                + "}",  ctClass));
        } else {
            ctClass.addMethod(CtNewMethod.make("private boolean jrShouldValidate() {"
                + " return true;"
                + "}",  ctClass));
        }

        // Newer versions validate only the beans for the changed classes; the older variant
        // validates all injection points and ignores its argument.
        if(isOEjb460OrNewer) {
            ctClass.addMethod(CtNewMethod.make("private void jrDoValidation(Set changedClasses) {"
                + " Set changedBeans = ((JrBeanManagerImpl) beanManager).getChangedBeans(changedClasses);"
                + "((" + JrBeansDeployer.class.getName() + ")deployer).__jrValidate(changedBeans, null);"
                +"}",  ctClass));
        } else {
            ctClass.addMethod(CtNewMethod.make("private void jrDoValidation(Set changedClasses) {"
                + " deployer.validateInjectionPoints();"
                +"}",  ctClass));
        }

        // Single entry point used by restartApplication, so the two variants above are chosen at
        // transform time, not per call.
        ctClass.addMethod(CtNewMethod.make("private void jrValidate(Set changedClasses) {"
            + " if (jrShouldValidate()) {"
            + "   jrDoValidation(changedClasses);"
            + " }"
            +"}",  ctClass));
    }

    /**
     * The 4.7 style is detected by CdiEjbBean declaring initInternals, checked in the pool, not in
     * the transformed class.
     */
    private boolean isOEjb470OrNewer(ClassPool cp) {
        return JavassistUtil.hasDeclaredMethod(cp, "org.apache.openejb.cdi.CdiEjbBean", "initInternals");
    }

    /**
     * A declared deployManagedBeans means the older style, and its absence means the newer one;
     * any other lookup result comes out as NotFoundException and selects the newer style too.
     */
    private void initIsOEjb460(CtClass ctClass) {
        try {
            ctClass.getDeclaredMethod("deployManagedBeans");
            isOEjb460OrNewer = false;
        } catch (NotFoundException e) {
            log.debug("Method 'deployManagedBeans' not found OEjb 4.6.0+");
            isOEjb460OrNewer = true;
        }
    }

    /**
     * Keys cached output on the initInternals check, so class pools with and without that method
     * get separate cached bytecode.
     */
    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return CachingPolicy.keyOnFlags(isOEjb470OrNewer(cp));
    }
}
