/*
 * Keeps one reloader per deployed application in a static registry keyed by module id, filled by
 * deployment hooks that call the static register methods with assemblers, contexts, class loaders,
 * JNDI contexts, injections, web contexts and service objects. Each request reaches rawRequest,
 * which at most once per check interval asks the directory watchers for changed class files. On a
 * change, reload swaps module class loaders, rescans annotation finders and resets descriptors;
 * doReload then rebuilds the application info, deploys new EJBs and refreshes existing ones (JNDI,
 * transactions, concurrency, timers). It also re-injects web modules, reruns web context
 * configuration and recreates JAX-RS applications, and may redirect the request. Thread-local
 * scopes and monitor keys let the hooks tell whether they run inside a reload, and a second
 * listener runs registered web context reloaders before each request.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import jakarta.security.jacc.PolicyConfigurationFactory;
import jakarta.security.jacc.PolicyContextException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.core.StandardContext;
import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;
import org.apache.openejb.AppContext;
import org.apache.openejb.BeanContext;
import org.apache.openejb.BeanType;
import org.apache.openejb.Injection;
import org.apache.openejb.MethodContext;
import org.apache.openejb.OpenEJBException;
import org.apache.openejb.assembler.classic.AppInfo;
import org.apache.openejb.assembler.classic.Assembler;
import org.apache.openejb.assembler.classic.ClassListInfo;
import org.apache.openejb.assembler.classic.EjbJarInfo;
import org.apache.openejb.assembler.classic.EnterpriseBeanInfo;
import org.apache.openejb.assembler.classic.InjectionBuilder;
import org.apache.openejb.assembler.classic.JaccPermissionsBuilder;
import org.apache.openejb.assembler.classic.JndiEncBuilder;
import org.apache.openejb.assembler.classic.MethodConcurrencyBuilder;
import org.apache.openejb.assembler.classic.MethodScheduleBuilder;
import org.apache.openejb.assembler.classic.MethodScheduleInfo;
import org.apache.openejb.assembler.classic.MethodTransactionBuilder;
import org.apache.openejb.assembler.classic.PolicyContext;
import org.apache.openejb.assembler.classic.WebAppInfo;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.EjbModule;
import org.apache.openejb.config.Module;
import org.apache.openejb.config.WebModule;
import org.apache.openejb.core.TempClassLoader;
import org.apache.openejb.core.WebContext;
import org.apache.openejb.core.ivm.naming.ContextWrapper;
import org.apache.openejb.core.timer.EjbTimerServiceImpl;
import org.apache.openejb.core.timer.ScheduleData;
import org.apache.openejb.core.timer.TimerData;
import org.apache.openejb.core.timer.TimerStore;
import org.apache.openejb.core.transaction.TransactionType;
import org.apache.openejb.jee.EnterpriseBean;
import org.apache.openejb.loader.SystemInstance;
import org.apache.tomee.catalina.TomcatJndiBuilder;
import org.apache.tomee.catalina.TomcatWebAppBuilder;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.util.ConstantFrameworkVersion;
import org.zeroturnaround.javarebel.util.ThreadLocalStack;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.jrebel.openwebbeans.openejb.naming.JrIvmContext;
import org.zeroturnaround.jrebel.openwebbeans.xbean.JrAnnotationFinder;

/**
 * Listener registered with priority 10; its rawRequest drives change detection and reload for one
 * application module, and all per-module state is kept in synchronized collections because hooks
 * and requests touch it from different threads.
 */
@SuppressWarnings("unchecked")
public class OpenEjbReloader extends RequestListenerAdapter {

  public static final String LOGGER_NAME = "OpenEjb";
  private static final Logger log = LoggerFactory.getLogger(LOGGER_NAME);
  /**
   * Picked once at class initialization: the Jakarta JACC variant when it can be created,
   * otherwise the javax one.
   */
  private static final ApiHelper apiHelper = ApiHelper.getInstance();
  /**
   * Read once when the class loads; rawRequest skips change checks until this many milliseconds
   * have passed since the last check.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  
  /**
   * Keyed by appModule.getModuleId() at registration, while most lookups pass appInfo.appId or a
   * plain appId string, so a hook finds its reloader only when that id equals the module id.
   */
  private static final Map<String,OpenEjbReloader> reloaders = Collections.synchronizedMap(new HashMap<String,OpenEjbReloader>());
  
  /**
   * Deploy-time model whose web and EJB modules reload rewires: class loaders are swapped, finders
   * rescanned and descriptors reset before the application is reconfigured from it.
   */
  private final AppModule appModule;
  /**
   * Set by registerConfigurationFactory; doReload calls it without a null check, so that
   * registration must happen before the first reload.
   */
  private volatile JrConfigurationFactory configurationFactory;
  /**
   * Set by registerClassLoader; doReload uses it as the thread context class loader while
   * rebuilding the application info and, after class loader replacement, as the loader for EJB
   * refresh.
   */
  private volatile ClassLoader ejbClassLoader;
  
  /**
   * Assigned by the first registerEjb call only, since that method checks ejbAssembler for null;
   * later calls for the same application are ignored.
   */
  private volatile Assembler ejbAssembler;
  private volatile AppContext ejbAppContext;
  /**
   * Null when registerEjb received a null or empty list; otherwise addEjbs appends each newly
   * created, non-hidden bean context that is not already in it.
   */
  private volatile List<BeanContext> allDeployments;
  
  /**
   * Per web module id; used for EJBs that live inside a web application, which are added
   * separately from the main EJB jars.
   */
  private final Map<String,Assembler> webAssembler = Collections.synchronizedMap(new HashMap<String,Assembler>());
  private final Map<String,AppContext> webAppContext = Collections.synchronizedMap(new HashMap<String,AppContext>());
  /**
   * Per EJB deployment id; refreshEjb rebinds rebuilt comp-scope bindings into these contexts.
   */
  private final Map<String,Context> ejbJndiContexts = Collections.synchronizedMap(new HashMap<String,Context>());
  /**
   * Rebuilt on every refresh as descriptor injections plus the initial injections aimed at the
   * bean class or one of its superclasses; getEjbInjections serves from here.
   */
  private final Map<String,Collection<Injection>> ejbInjections = Collections.synchronizedMap(new HashMap<String,Collection<Injection>>());
  /**
   * Injections recorded at first deployment per deployment id; refreshEjb filters them per bean
   * class and merges them into ejbInjections.
   */
  private final Map<String,Collection<Injection>> ejbInitialInjections = Collections.synchronizedMap(new HashMap<String,Collection<Injection>>());
  
  /**
   * Per web module id, the union of initial and rebuilt injections after the last reload;
   * getWebInjections returns it.
   */
  private final Map<String,Collection<Injection>> webInjections = Collections.synchronizedMap(new HashMap<String,Collection<Injection>>());
  private final Map<String,Collection<Injection>> webInitialInjections = Collections.synchronizedMap(new HashMap<String,Collection<Injection>>());
  private final Map<String,TomcatWebAppBuilder> tomcatWebAppBuilders = Collections.synchronizedMap(new HashMap<String,TomcatWebAppBuilder>());
  /**
   * doReload skips every web step for a web module that has no entry here; registerStandardContext
   * fills this map and tomcatWebAppBuilders together.
   */
  private final Map<String,StandardContext> standardContexts = Collections.synchronizedMap(new HashMap<String,StandardContext>());
  /**
   * Deployment ids already deployed; filterNewEjbs drops beans listed here unless they are the
   * hidden comp bean or their context is dirty, and doReload adds newly found ids after deploying
   * them.
   */
  private final Set<String> existingEjbs = Collections.synchronizedSet(new HashSet<String>());  
  /**
   * Keyed by instance identity with weak keys, so entries disappear once the instance is
   * collected; the web request listener runs the remaining reloaders before each request.
   */
  private final Map<Object,WebContextReloader> webContextReloaders = Collections.synchronizedMap(new WeakIdentityHashMap<Object,WebContextReloader>());
  private final Map<String,WebContext> webContexts = Collections.synchronizedMap(new HashMap<String,WebContext>());
  private final Map<String,Object> wsServices = Collections.synchronizedMap(new HashMap<String,Object>());
  private final Map<String,Object> jaxRsServices = Collections.synchronizedMap(new HashMap<String,Object>());
  /**
   * Bean contexts by id, replaced on re-registration; doReload snapshots it before adding EJBs so
   * refreshTimers can still reach the contexts that existed before the reload.
   */
  private final Map<String,BeanContext> ejbBeanContexts = Collections.synchronizedMap(new HashMap<String,BeanContext>());
  
  /**
   * Per-thread stack of web services being built; injection processors registered while a service
   * is on top are attached to it.
   */
  private final ThreadLocalStack<JrCxfService> cxfServiceStack = new ThreadLocalStack<JrCxfService>();
  /**
   * Processors per web service; doReload reconstructs the dirty ones with the new bindings and
   * injections.
   */
  private final Map<JrCxfService,List<JrInjectionProcessor>> cxfServiceInjectionProcessors = Collections.synchronizedMap(new HashMap<JrCxfService,List<JrInjectionProcessor>>());

  /**
   * Second listener with priority -10 that only runs web context reloaders; it is added and
   * removed together with this reloader.
   */
  private final RequestListenerAdapter webRequestListener = new WebRequestListener();
  
  /**
   * Watchers for monitored class directories; rawRequest combines them and reloads when any
   * reports a change.
   */
  private final List<DirWatcher> watchers = Collections.synchronizedList(new ArrayList<DirWatcher>());
  /**
   * Keeps one watcher per directory: registerMonitoredPath returns early when add reports an
   * existing entry.
   */
  private final Set<File> monitoredDirs = Collections.synchronizedSet(new HashSet<File>());
  /**
   * Time in milliseconds of the last change check; rawRequest sets it before checking.
   */
  private volatile long lastCheck;
  
  /**
   * Private, so reloaders are created only through registerAppModule; both listeners are
   * registered through their weak references.
   */
  private OpenEjbReloader(AppModule appModule) {
    super(10);
    this.appModule = appModule;
    RequestIntegrationFactory.getInstance().addRequestListener(this.weak);
    RequestIntegrationFactory.getInstance().addRequestListener(this.webRequestListener.weak);
  }
  
  /**
   * Does nothing when no reloader is registered under the application id.
   */
  public static void unregister(AppInfo appInfo) {
    // Both listeners of this reloader are removed here.
    OpenEjbReloader reloader = reloaders.remove(appInfo.appId);
    if (reloader != null) {
      RequestIntegrationFactory.getInstance().removeRequestListener(reloader.weak);
      RequestIntegrationFactory.getInstance().removeRequestListener(reloader.webRequestListener.weak);
    }
  }
  
  /**
   * Clears the state of every annotation finder helper in the module's EJB and web modules;
   * doReload calls this last, after all rescans and reconfiguration are done.
   */
  public static void clearFinders(AppInfo appInfo) {
    OpenEjbReloader reloader = getReloader(appInfo.appId);
    if (reloader != null) {
        for(EjbModule module : (List<EjbModule>) reloader.appModule.getEjbModules()) {
          if (module.getFinder() instanceof JrAnnotationFinder) {
              ((JrAnnotationFinder) module.getFinder()).getAnnotationFinderHelper().clearState();
          }
        }
      
        for(WebModule module : (List<WebModule>) reloader.appModule.getWebModules()) {
          if (module.getFinder() instanceof JrAnnotationFinder) {
              ((JrAnnotationFinder) module.getFinder()).getAnnotationFinderHelper().clearState();
          }
        }
    }
  }

  /**
   * Creates a reloader only when none exists for the module id, so repeated registration keeps the
   * first reloader and its listeners.
   */
  public static void registerAppModule(AppModule appModule) {
    if (OpenEjbReloader.getReloader(appModule) == null) {
      OpenEjbReloader reloader = new OpenEjbReloader(appModule);
      reloaders.put(appModule.getModuleId(), reloader);
    }
  }
  
  /**
   * Only descriptors implementing JrResettable are marked; other bean types are left alone.
   */
  public static void markEnterpriseBean(EnterpriseBean e) {
    if (e instanceof JrResettable) {
      ((JrResettable)e).jrMark();
    }
  }
  
  /**
   * Marks every EJB descriptor and every web module and web app that reload later resets with
   * jrReset; each web module is cast without a check, so all of them must implement JrResettable.
   */
  @SuppressWarnings("unchecked")
  private static void markAppModule(AppModule appModule) {
    for (EjbModule ejbModule : (List<EjbModule>)appModule.getEjbModules()) {
      if (ejbModule.getEjbJar() != null) {
        for (EnterpriseBean e : ejbModule.getEjbJar().getEnterpriseBeans()) {
          markEnterpriseBean(e);
        }
      }
    }
    
    for (WebModule webModule : (List<WebModule>)appModule.getWebModules()) {
      ((JrResettable) webModule).jrMark();
      if (webModule.getWebApp() instanceof JrResettable) {
        ((JrResettable)webModule.getWebApp()).jrMark();
      }
    }
  }  
  
  /**
   * Creates the reloader on demand, stores the factory, then marks the module's descriptors, so
   * the factory is in place for any later reload of this module.
   */
  public static void registerConfigurationFactory(AppModule appModule, JrConfigurationFactory cf) {
    if (OpenEjbReloader.getReloader(appModule) == null) registerAppModule(appModule);
    OpenEjbReloader.getReloader(appModule).configurationFactory = cf;
    markAppModule(appModule);
  }
  
  public static OpenEjbReloader getReloader(AppModule appModule) {
    return reloaders.get(appModule.getModuleId());
  }
  
  public static OpenEjbReloader getReloader(String appId) {
    return reloaders.get(appId);
  }

  /**
   * Ignored when no reloader is registered for the application.
   */
  public static void registerClassLoader(AppInfo appInfo, ClassLoader cl) {
    OpenEjbReloader reloader = getReloader(appInfo.appId);
    if (reloader != null) {
      reloader.ejbClassLoader = cl;
    }
  }
  
  /**
   * Stores the bean's JNDI context under its deployment id so refreshEjb can rebind into it;
   * unknown applications are ignored.
   */
  public static void registerEjbJndiContext(String appId, String ejbDeploymentId, Context context) {
    OpenEjbReloader reloader = getReloader(appId);
    if (reloader != null) {
      reloader.ejbJndiContexts.put(ejbDeploymentId, context);
    }
  }
  
  /**
   * Records builder and context under the same web module id; doReload reads the builder whenever
   * it finds the context, so both must be registered together.
   */
  public static void registerStandardContext(AppInfo appInfo, WebAppInfo webAppInfo, TomcatWebAppBuilder builder, StandardContext context) {
    OpenEjbReloader reloader = getReloader(appInfo.appId);
    if (reloader != null) {
      reloader.tomcatWebAppBuilders.put(webAppInfo.moduleId, builder);
      reloader.standardContexts.put(webAppInfo.moduleId, context);
    }
  }

  /**
   * Only the first call per application stores assembler, context and startup list; every call
   * still needs a reloader. Every deployment id of every EJB jar is recorded, for example jars
   * holding beans A, B and C give existingEjbs {A, B, C}.
   */
  public static void registerEjb(AppInfo appInfo, final Assembler assembler, AppContext context, List<BeanContext> startupObjectDeployments) {
    OpenEjbReloader reloader = getReloader(appInfo.appId);
    if (reloader != null && reloader.ejbAssembler == null) {
      reloader.ejbAssembler = assembler;
      reloader.ejbAppContext = context;
      reloader.allDeployments= (startupObjectDeployments==null||startupObjectDeployments.size()<=0 ? null:startupObjectDeployments);
      
      for (EjbJarInfo ejbJar : appInfo.ejbJars) {
        for(EnterpriseBeanInfo ejbInfo : ejbJar.enterpriseBeans) {
          reloader.existingEjbs.add(ejbInfo.ejbDeploymentId);
        }
      }
    }
  }
  
  /**
   * Assembler and context for EJBs inside a given web module, used by doReload when the
   * application is not a web app alone.
   */
  public static void registerWeb(AppInfo appInfo, WebAppInfo webAppInfo, final Assembler assembler, AppContext context) {
    OpenEjbReloader reloader = getReloader(appInfo.appId);
    if (reloader != null) {
      reloader.webAssembler.put(webAppInfo.moduleId, assembler);
      reloader.webAppContext.put(webAppInfo.moduleId, context);
    }
  }
  
  /**
   * Reports usage only for beans whose class the agent can reload, then stores the context by id,
   * replacing any earlier context with that id.
   */
  public static void registerEjbBeanContext(String appId, BeanContext context) {
    // consider all EJBs as one version
    if (ReloaderFactory.getInstance().isReloadableClass(context.getBeanClass())) {
        new VersionStats("ejb", new ConstantFrameworkVersion("true")).report();
    }
    OpenEjbReloader reloader = getReloader(appId);
    if (reloader != null) {
      reloader.ejbBeanContexts.put(context.getId(), context);
    }
  }
  
  /**
   * Looks the context up by the given context's id, so it may return a newer context than the one
   * passed in, or null when no reloader or context is registered.
   */
  public static BeanContext getEjbBeanContext(String appId, BeanContext context) {
      OpenEjbReloader reloader = getReloader(appId);
      return reloader == null ? null : reloader.ejbBeanContexts.get(context.getId());
  }  
  
  /**
   * Works only inside an enterReloader scope on the calling thread; outside it the directory is
   * not watched, and a directory already watched is skipped.
   */
  public static void registerMonitoredPath(File dir) {
    OpenEjbReloader reloader = OpenEjbReloader.currentReloader();
    if (reloader == null) {
      return;
    }
    if (!reloader.monitoredDirs.add(dir)) {
      return;
    }
    DirWatcher dw = DirWatcher.make(dir, ClassFilePathFilter.INSTANCE);
    reloader.watchers.add(dw);
  }

  /**
   * Registers each source's directory through the single-directory method, with the same scope
   * rule.
   */
  public static void registerMonitoredPath(RebelSource... sources) {
    for (RebelSource rs : sources) {      
      registerMonitoredPath(rs.getDir());
    }
  }
  
  // reloader scope
  
  private static final ThreadLocal<OpenEjbReloader> currentReloader = new ThreadLocal<OpenEjbReloader>();
  
  /**
   * Overwrites rather than stacks: a nested enter replaces the outer reloader and the matching
   * exit clears it to null.
   */
  public static void enterReloader(OpenEjbReloader reloader) {
    currentReloader.set(reloader);
  }
  
  /**
   * An unknown application id stores null, which has the same effect as exitReloader.
   */
  public static void enterReloader(String appId) {
    enterReloader(OpenEjbReloader.getReloader(appId));
  }
  
  public static void exitReloader() {
    currentReloader.set(null);
  }
  
  private static OpenEjbReloader currentReloader() {
    return currentReloader.get();
  }
  
  // ignore double ClassBindings
  
  private static final ThreadLocal<Boolean> addingEjb = new ThreadLocal<Boolean>();
  
  /**
   * Sets both the current reloader and the adding flag, so filterNewEjbs and addEjbBinding act
   * while addEjbs deploys beans.
   */
  private static void enterAddEjb(OpenEjbReloader reloader) {
    enterReloader(reloader);
    addingEjb.set(Boolean.TRUE);
  }
  
  /**
   * Clears the flag first and then the current reloader, reversing enterAddEjb.
   */
  private static void exitAddEjb() {
    addingEjb.set(null);
    exitReloader();
  }
  
  public static boolean isAddingEjb() {
    return addingEjb.get() != null;
  }
  
  /**
   * Outside an add-EJB scope it always allows the binding. Inside one it allows it only when the
   * name does not resolve to a non-null value or the lookup throws; for example, a name already
   * bound during the first deployment returns false, so the binding is not added twice.
   */
  public static boolean addEjbBinding(Context c, String name) {
    if (!isAddingEjb()) {
      return true;
    }
    try {
      return c.lookup(name) == null; 
    } catch (NamingException e) {
      return true;
    }
  }
  
  /**
   * With no current reloader the input list is returned as is. Otherwise it keeps beans whose
   * deployment id is not yet known, the hidden comp bean, and known beans whose registered context
   * reports dirty; registered contexts are cast to JrBeanContext for that check.
   */
  public static List<EnterpriseBeanInfo> filterNewEjbs(List<EnterpriseBeanInfo> enterpriseBeans) {
    OpenEjbReloader reloader = currentReloader();
    if (reloader == null) {
      return enterpriseBeans;
    }
    List<EnterpriseBeanInfo> result = new ArrayList<EnterpriseBeanInfo>();
    for (EnterpriseBeanInfo ejbInfo : enterpriseBeans) {
        if (!reloader.existingEjbs.contains(ejbInfo.ejbDeploymentId)) {
            result.add(ejbInfo);
        } else {
            if ("org.apache.openejb.BeanContext$Comp".equals(ejbInfo.ejbClass)) {
                // hidden
                result.add(ejbInfo);
            } else {
                if (reloader.ejbBeanContexts.get(ejbInfo.ejbDeploymentId) != null && ((JrBeanContext) reloader.ejbBeanContexts.get(ejbInfo.ejbDeploymentId)).jrIsDirty()) {
                    result.add(ejbInfo);
                }
            }
        }
    }
    return result;
  }
  
  /**
   * Stores the injections seen at first deployment for one bean; refreshEjb filters and merges
   * them on every reload.
   */
  public static void registerEjbInitialInjections(String appId, String ejbDeploymentId, Collection<Injection> injections) { 
    OpenEjbReloader reloader = getReloader(appId);
    if (reloader != null) {
      reloader.ejbInitialInjections.put(ejbDeploymentId, injections);
    }
  }
  
  /**
   * Returns the injections from the last refresh, or null before any refresh or for an unknown
   * application.
   */
  public static Collection<Injection> getEjbInjections(String appId, String ejbDeploymentId) {
    OpenEjbReloader reloader = getReloader(appId);
    return reloader == null ? null : reloader.ejbInjections.get(ejbDeploymentId);
  }
  
  /**
   * Initial injections of a web module; doReload adds them to the rebuilt ones on every reload.
   */
  public static void registerWebInitialInjections(AppInfo appInfo, WebAppInfo webAppInfo, Collection<Injection> injections) { 
    OpenEjbReloader reloader = getReloader(appInfo.appId);
    if (reloader != null) {
      reloader.webInitialInjections.put(webAppInfo.moduleId, injections);
    }
  }
  
  /**
   * Null before the first reload or for an unknown application.
   */
  public static Collection<Injection> getWebInjections(String appId, String webModuleId) { 
    OpenEjbReloader reloader = getReloader(appId);
    return reloader == null ? null : reloader.webInjections.get(webModuleId);
  }
  
  /**
   * The map holds the instance weakly, so an instance that is never unregistered stops being
   * reloaded once it is collected.
   */
  public static void registerWebContextReloader(String appId, Object instance, WebContextReloader webContextReloader) {
    OpenEjbReloader reloader = getReloader(appId);
    if (reloader != null) {
      reloader.webContextReloaders.put(instance, webContextReloader);
    }
  }
  
  public static void unregisterWebContextReloader(String appId, Object instance) {
    OpenEjbReloader reloader = getReloader(appId);
    if (reloader != null) {
      reloader.webContextReloaders.remove(instance);
    }
  }
  
  /**
   * doReload replaces this web context's injections and adds bindings to it after rebuilding them.
   */
  public static void registerWebContext(String appId, String webModuleId, WebContext webContext) {
    OpenEjbReloader reloader = getReloader(appId);
    if (reloader != null) {
      reloader.webContexts.put(webModuleId, webContext);
    }
  }
  
  /**
   * Stored as Object; doReload reconstructs its injection processors when it is a JrCxfService and
   * calls afterApplicationCreated reflectively when servlets were added.
   */
  public static void registerWsService(AppInfo appInfo, WebAppInfo webApp, Object wsService) {
    OpenEjbReloader reloader = getReloader(appInfo.appId);
    if (reloader != null) {
      reloader.wsServices.put(webApp.moduleId, wsService);
    }
  }

  /**
   * Stored as Object; reinitializeJaxRsIfNewEndpointsAdded calls jrReCreateApplication on it
   * reflectively.
   */
  public static void registerJaxRsService(AppInfo appInfo, WebAppInfo webApp, Object wsService) {
    OpenEjbReloader reloader = getReloader(appInfo.appId);
    if (reloader != null) {
      reloader.jaxRsServices.put(webApp.moduleId, wsService);
    }
  }
  
  /**
   * Copies the values while holding the synchronized map's lock, since iterating its views needs
   * that lock, then runs reload outside it so a reloader may change the map without a
   * ConcurrentModificationException.
   */
  private void runWebContextReloaders() {
    List<WebContextReloader> reloaders;
    synchronized (webContextReloaders) {
      reloaders = new ArrayList<WebContextReloader>(webContextReloaders.values());
    }
    for (WebContextReloader wcr : reloaders) {
      wcr.reload();
    }
  }
    
  /**
   * Includes the identity of this class object, so separately loaded copies of the class use
   * distinct keys; enterReinject and exitReinject must be called in pairs.
   */
  private static final String REINJECT_KEY = "OPENEJB_REINJECT_KEY-" + MiscUtil.identityToString(OpenEjbReloader.class);
  
  public static void enterReinject() {
    MonitorUtil.enter(REINJECT_KEY);
  }
  
  public static void exitReinject() {
    MonitorUtil.exit(REINJECT_KEY);
  }
  
  public static boolean isReinjecting() {
    return MonitorUtil.isActive(REINJECT_KEY);
  }
  
  /**
   * Marks the thread as running reload work; callers pair enterReloading with exitReloading in
   * finally blocks.
   */
  private static final String RELOADT_KEY = "OPENEJB_RELOAD_KEY-" + MiscUtil.identityToString(OpenEjbReloader.class);
  
  public static void enterReloading() {
    MonitorUtil.enter(RELOADT_KEY);
  }
  
  public static void exitReloading() {
    MonitorUtil.exit(RELOADT_KEY);
  }
  
  public static boolean isReloading() {
    return MonitorUtil.isActive(RELOADT_KEY);
  }

  // class loading
  
  private Class<?> load(String className, ClassLoader cl) {
    // Passes false so no static initializer runs; any failure, including a missing class or a
    // linkage error, gives null.
    try {
      return Class.forName(className, false, cl);
    } catch (Throwable t) {
      return null;
    }
  }
  
  // ejb scope
  
  private static boolean isWebapp(Object ejbJarInfo) {
      // Reads the declared field "webapp" reflectively; a missing field or any reflection failure
      // counts as not a web app.
      try {
          Field field = ejbJarInfo.getClass().getDeclaredField("webapp");
          field.setAccessible(true);
          return (Boolean) field.get(ejbJarInfo);
      } catch (Exception e) {
          return false;
      }
  }
  
  /**
   * Refreshes already-deployed beans of the matching EJB jars: JACC permissions, injections,
   * comp-scope JNDI bindings, transaction and concurrency attributes, then timers. When the app is
   * not a web app alone, a null webappId selects only jars that are not web apps, and a given
   * webappId selects only the web app jar with that module id; a web-app-alone app processes every
   * jar.
   */
  @SuppressWarnings("rawtypes")
  private void refreshEjb(AppInfo appInfo, Map<String,BeanContext> oldEjbBeanContexts, ClassLoader cl, String webappId) {

    for(EjbJarInfo ejbJar : appInfo.ejbJars) {
      boolean skip = false;
      if (!appInfo.webAppAlone) {
        if (webappId == null) {
          skip = isWebapp(ejbJar);
        } else {
          if (!isWebapp(ejbJar) || !ejbJar.moduleId.equals(webappId)) {
            skip = true;
          }
        }
      }
      if (skip) {
        continue;
      }
    
      try
      {
        // Permissions are rebuilt from every registered bean context; doPermissions opens the
        // policy configuration with remove set to true before install, and a build failure is
        // logged while the bean refresh still runs.
        JaccPermissionsBuilder jaccPermissionsBuilder = new JaccPermissionsBuilder();
        // Copied into a plain HashMap so the builder sees a snapshot rather than the live
        // synchronized map.
        HashMap<String, BeanContext> deployments = new HashMap<String, BeanContext>();
        deployments.putAll(ejbBeanContexts);
        PolicyContext policyContext = jaccPermissionsBuilder.build(ejbJar, deployments);
        apiHelper.doPermissions(policyContext.getContextID());
        jaccPermissionsBuilder.install(policyContext);
      }
      catch (OpenEJBException e)
      {
          log.errorEcho(e);
      }
      
      for(EnterpriseBeanInfo ejbInfo : ejbJar.enterpriseBeans) {
        // Beans with no registered context have not been deployed, so there is nothing to refresh
        // for them.
        if (ejbBeanContexts.get(ejbInfo.ejbDeploymentId) == null) {
          continue;
        } 
        log.info("Refresh EJB '{}'.", ejbInfo.ejbDeploymentId);
        InjectionBuilder injectionBuilder = new InjectionBuilder(cl);
        try {
          // Merges descriptor injections with the initial injections whose target is the bean
          // class or a superclass below Object. For bean Foo extending Base, initial injections
          // aimed at Foo, Base and Other keep only Foo and Base; if Foo fails to load, only the
          // descriptor injections remain.
          Collection<Injection> moduleInjections = ejbInitialInjections.get(ejbInfo.ejbDeploymentId);
          List<Injection> injections = injectionBuilder.buildInjections(ejbInfo.jndiEnc);
          if (moduleInjections != null) {
            Class<?> c = load(ejbInfo.ejbClass, cl);
            if (c != null) {
              Set<Class<?>> relevantClasses = new HashSet<Class<?>>();
              do {
                  relevantClasses.add(c);
                  c = c.getSuperclass();
              } while (c != null && c != Object.class);
              for (Injection injection : moduleInjections) {
                if (relevantClasses.contains(injection.getTarget())) {
                  injections.add(injection);
                }
              }
            }
          }
          
          // Stored before the JNDI rebuild so getEjbInjections already returns the new list.
          ejbInjections.put(ejbInfo.ejbDeploymentId, injections);
          log.info("Refresh {} injections for '{}'.", injections.size(), ejbInfo.ejbDeploymentId);
          JndiEncBuilder jndiEncBuilder = JndiEncBuilderInitiator.create(ejbInfo.jndiEnc, injections, ejbInfo.transactionType, ejbJar.moduleName, null, ejbJar.uniqueId, cl);
          Map<String, Object> bindings = jndiEncBuilder.buildBindings(JndiEncBuilder.JndiScope.comp);
          // Context registered through registerEjbJndiContext for this deployment id.
          Context context = ejbJndiContexts.get(ejbInfo.ejbDeploymentId);
    
          rebindContextBindings(context, bindings);
          
          // reset and re-apply transaction and concurrency attributes
          BeanContext beanContext = ejbBeanContexts.get(ejbInfo.ejbDeploymentId);
          // Clears each method's transaction type first, so attributes dropped from the descriptor
          // do not survive the reapply below.
          for (Iterator<Map.Entry<Method, MethodContext>> it = beanContext.iteratorMethodContext(); it.hasNext();) {
            Map.Entry<Method, MethodContext> entry = it.next();
            MethodContext methodContext = entry.getValue();
            methodContext.setTransactionType(null);
          }
          MethodTransactionBuilder.applyTransactionAttributes(beanContext, ejbJar.methodTransactions);
          MethodConcurrencyBuilder.applyConcurrencyAttributes(beanContext, ejbJar.methodConcurrency);
          // Runs after the transaction attributes are reapplied, because refreshTimers may turn
          // RequiresNew into Required on timeout, scheduled and asynchronous methods.
          refreshTimers(appInfo, oldEjbBeanContexts, ejbInfo);
        } catch (OpenEJBException e) {
          // A failure is logged per bean and the loop continues with the next bean.
          log.error(e);
        }
      }
    }
  }
  
  /**
   * Only acts inside an enterReloader scope on the calling thread; otherwise the processor is not
   * tracked.
   */
  public static void registerInjectionProcessorForCxf(JrInjectionProcessor processor) {
    OpenEjbReloader reloader = currentReloader();
    if (reloader == null) {
      return;
    }
    reloader.doRegisterInjectionProcessorForCxf(processor);
  }
  
  /**
   * Attaches the processor to the service on top of this thread's stack, creating its list on
   * first use; with no service on the stack the processor is dropped.
   */
  private void doRegisterInjectionProcessorForCxf(JrInjectionProcessor processor) {
    JrCxfService service = cxfServiceStack.peek();
    if (service == null) {
      return;
    }
    List<JrInjectionProcessor> list = cxfServiceInjectionProcessors.get(service);
    if (list == null) {
      list = new ArrayList<JrInjectionProcessor>();
      cxfServiceInjectionProcessors.put(service, list);
    }
    list.add(processor);
  }

  /**
   * Must be paired with exitCxfService on the same thread, since the stack is per thread.
   */
  public void enterCxfService(JrCxfService service) {
    cxfServiceStack.push(service);
  }
  
  public void exitCxfService() {
    cxfServiceStack.pop();
  }
  
  /**
   * Uses bulkRebind when the context unwraps to a JrIvmContext; otherwise rebinds each entry,
   * skipping null values, and the first NamingException aborts with a RuntimeException, leaving
   * earlier entries already rebound.
   */
  private void rebindContextBindings(Context context, Map<String, Object> bindings) {
    JrIvmContext jrIvmContext = unwrapJrIvmContext(context);
    if (jrIvmContext != null) {
      log.trace("Using fast context re-binding");
      jrIvmContext.bulkRebind(bindings);
    } else {
      log.info("Rebind {} bindings for context {}.", bindings.size(), context);
      for (Iterator<Map.Entry<String, Object>> it = bindings.entrySet().iterator(); it.hasNext();) {
        Map.Entry<String, Object> entry = it.next();
        String name = entry.getKey();
        Object value = entry.getValue();
        if (value == null) continue;
        try {
          context.rebind(name, value);
        } catch (NamingException e) {
          throw new RuntimeException("Unable to bind '" + name + "' into bean's enc.", e);
        }
      }
    }
  }
  
  /**
   * Peels any number of ContextWrapper layers through their private "context" field; a
   * non-JrIvmContext core or any reflection failure yields null, which selects the slow rebind
   * path.
   */
  private JrIvmContext unwrapJrIvmContext(Context context) {
    try {
      Field contextField = ContextWrapper.class.getDeclaredField("context");
      contextField.setAccessible(true);
      while (context instanceof ContextWrapper) {
        context = (Context) contextField.get(context);
      }
      if (!(context instanceof JrIvmContext)) {
        return null;
      }
      return (JrIvmContext) context;
    } catch (Exception e) {
      log.warn("Failed to unwrap context", e);
      return null;
    }
  }
  
  /**
   * Acts only for beans present in the pre-reload snapshot that recorded old schedules. It clears
   * that context's schedules, rebuilds them from the new bean info and compares; only on a
   * difference does it adjust transaction attributes and recreate calendar timers.
   */
  private void refreshTimers(AppInfo appInfo, Map<String,BeanContext> oldEjbBeanContexts, EnterpriseBeanInfo ejbInfo) throws OpenEJBException {
    BeanContext beanContext = oldEjbBeanContexts.get(ejbInfo.ejbDeploymentId);
    if (beanContext == null) {
      // new bean
      return;
    }
    JrBeanContext jbc = (JrBeanContext) beanContext;
    Map<Method, List<JrScheduleData>> oldScheduls = jbc.jrGetOldSchedules();
    if (oldScheduls == null) {
      // no old scheduls
      return;
    }
    {
      // Logs each method that the new bean info schedules, whether or not the schedules changed.
      for (MethodScheduleInfo sci : ejbInfo.methodScheduleInfos) {
        log.info("Schedule on {}", sci.method.methodName);
      }
    }
    
    // clean loaded ones before
    for (Iterator<Map.Entry<Method, MethodContext>> it = beanContext.iteratorMethodContext(); it.hasNext();) {
      Map.Entry<Method, MethodContext> entry = it.next();
      MethodContext methodContext = entry.getValue();
      if (methodContext.getSchedules().size() > 0) {
        methodContext.getSchedules().clear();
      }
    }
    
    // Built after the clearing above, so the context holds only the schedules from the current
    // descriptor.
    MethodScheduleBuilder methodScheduleBuilder = new MethodScheduleBuilder();
    methodScheduleBuilder.build(beanContext, ejbInfo);
    
    Map<Method, List<JrScheduleData>> currentScheduls = getSchedules(beanContext);
    // The comparison removes matched methods from oldScheduls, so that map is not reused
    // afterwards.
    boolean hasChangedSchedules = hasChangedScheduls(oldScheduls, currentScheduls);
    
    if (hasChangedSchedules) {
      log.info("Refreshing timers for {}", ejbInfo.ejbDeploymentId);
      // stateful does not support timers
      if (beanContext.getComponentType() != BeanType.STATEFUL) {
        // Having a timeout method alone requires the timer service; its RequiresNew attribute is
        // lowered to Required first.
        Method ejbTimeout = beanContext.getEjbTimeout();
        boolean timerServiceRequired = false;
        if (ejbTimeout != null) {
          // if ($timeout) TransactionType.RequiresNew makes no sense and will fail in OpenEJB
          if (beanContext.getTransactionType(ejbTimeout) == TransactionType.RequiresNew) {
            beanContext.setMethodTransactionAttribute(ejbTimeout, TransactionType.Required);
          }
          timerServiceRequired = true;
        }
        // Any method with schedules also requires the timer service.
        for (Iterator<Map.Entry<Method, MethodContext>> it = beanContext.iteratorMethodContext(); it.hasNext();) {
          Map.Entry<Method, MethodContext> entry = it.next();
          MethodContext methodContext = entry.getValue();
          if (methodContext.getSchedules().size() > 0) {
            // once schedulers are in place they are checked and errors raised
            timerServiceRequired = true;
            
            Method method = entry.getKey();
            if (beanContext.getTransactionType(method) == TransactionType.RequiresNew) {
              // TransactionType.RequiresNew makes no sense and will fail in OpenEJB
              beanContext.setMethodTransactionAttribute(method, TransactionType.Required);
            }
          }
        }
        // The application property wins over the system property, which defaults to "true"; for
        // example system "false" with the application property unset means no timers are
        // recreated.
        String globalTimersOn = SystemInstance.get().getProperty("openejb.timers.on", "true");
        if (timerServiceRequired && "true".equalsIgnoreCase(appInfo.properties.getProperty("openejb.timers.on", globalTimersOn))) {
          // Timers are recreated only for EjbTimerServiceImpl with a JrTimerStore; otherwise a
          // warning is logged and the method returns, which also skips the asynchronous-method
          // loop below.
          if (!(beanContext.getEjbTimerService() instanceof EjbTimerServiceImpl)) {
            log.warn("Can't refres timers for " + ejbInfo.ejbDeploymentId + " " + beanContext.getEjbTimerService() + " not instance of EjbTimerServiceImpl");
            return;
          }
          EjbTimerServiceImpl timerService = (EjbTimerServiceImpl) beanContext.getEjbTimerService();
          TimerStore timerStore = timerService.getTimerStore();
          if (!(timerStore instanceof JrTimerStore)) {
            log.warn("Can't refres timers for " + ejbInfo.ejbDeploymentId + " " + timerStore + " not instance of JrTimerStore");
            return;
          }
          JrTimerStore jrTimerStore = (JrTimerStore) timerStore;
          
          // Stops the service and deletes this deployment's stored timers before recreating them,
          // so old and new timers do not coexist.
          stopTimerService(timerService, (String) beanContext.getDeploymentID());
          
          for (Iterator<Map.Entry<Method, MethodContext>> it = beanContext.iteratorMethodContext(); it.hasNext();) {
            Map.Entry<Method, MethodContext> entry = it.next();
            MethodContext methodContext = entry.getValue();
            for (ScheduleData scheduleData : methodContext.getSchedules()) {
              // Creates one calendar timer per schedule per method from the freshly built
              // schedules.
              jrTimerStore.jrCreateCalendarTimer(timerService, (String) beanContext.getDeploymentID(), null, entry.getKey(), scheduleData, true);
            }
          }
          
          timerService.start();
        }
      }
      
      // TransactionType.RequiresNew makes no sense and will fail in OpenEJB
      // (we need to loop again due poosible reset of transaction attribute above)
      for (Iterator<Map.Entry<Method, MethodContext>> it = beanContext.iteratorMethodContext(); it.hasNext();) {
        // Applies to every asynchronous method, whether or not the timer service was restarted
        // above.
        Map.Entry<Method, MethodContext> entry = it.next();
        if (entry.getValue().isAsynchronous() && beanContext.getTransactionType(entry.getKey()) == TransactionType.RequiresNew) {
          beanContext.setMethodTransactionAttribute(entry.getKey(), TransactionType.Required);
        }
      }
    }
  }
  
  /**
   * Stops the service, removes each stored timer of the deployment by id, then clears the private
   * "scheduler" field reflectively; a reflection failure is only logged.
   */
  private static void stopTimerService(EjbTimerServiceImpl timerService, String deploymentId) {
    TimerStore timerStore = timerService.getTimerStore();
    
    timerService.stop();
    
    for (TimerData td : timerStore.getTimers(deploymentId)) {
      timerStore.removeTimer(td.getId());
    }
    
    try {
      Field f = EjbTimerServiceImpl.class.getDeclaredField("scheduler");
      f.setAccessible(true);
      f.set(timerService, null);
    } catch (Exception e) {
      // log error
      log.error(e);
    }
  }
  
  /**
   * Maps each bean method to its schedule list, leaving out methods without schedules or without a
   * bean method; the list is cast raw, so its elements are taken to be JrScheduleData.
   */
  public static Map<Method, List<JrScheduleData>> getSchedules(BeanContext beanContext) {
    Map<Method, List<JrScheduleData>> result = new HashMap<Method, List<JrScheduleData>>();
    for (Iterator<Map.Entry<Method, MethodContext>> it = beanContext.iteratorMethodContext(); it.hasNext();) {
      Map.Entry<Method, MethodContext> entry = it.next();
      MethodContext methodContext = entry.getValue();
      if (methodContext.getSchedules().size() > 0 && methodContext.getBeanMethod() != null) {
        result.put(methodContext.getBeanMethod(), (List) methodContext.getSchedules());
      }
    }
    return result;
  }
  
  /**
   * Consumes the old map: each current method removes its old entry. Any method new to current,
   * any changed list, or any old method left over means a change; for example old {a, b} and
   * current {a} unchanged leaves {b}, so it returns true. An early return leaves unchecked entries
   * in place.
   */
  private static boolean hasChangedScheduls(Map<Method, List<JrScheduleData>> old, Map<Method, List<JrScheduleData>> current) {
    for (Map.Entry<Method, List<JrScheduleData>> e : current.entrySet()) {
      List<JrScheduleData> oldScheduls = old.remove(e.getKey());
      if (oldScheduls == null) {
        return true;
      }
      if (hasChangedScheduls(e.getKey(), oldScheduls, e.getValue())) {
        return true;
      }
    }
    return !old.isEmpty();
  }
  
  /**
   * Compares counts, then each current schedule's string form against the set of old forms, so
   * order does not matter: old [x, y] and current [y, x] are unchanged, old [x, x] and current [x,
   * y] are changed, while old [x, y] and current [x, x] count as unchanged.
   */
  private static boolean hasChangedScheduls(Method m, List<JrScheduleData> old, List<JrScheduleData> current) {
    if (old.size() != current.size()) {
      return true;
    }
    Set<String> oldExpr = new HashSet<String>();
    for (JrScheduleData sd : old) {
      oldExpr.add(sd.toJrString());
    }
    for (JrScheduleData sd : current) {
      if (!oldExpr.contains(sd.toJrString())) {
        return true;
      }
    }
    log.info("Timer for {} still {} ", m.getName(), oldExpr);
    return false;
  }
  
  /**
   * Does nothing unless the assembler is a JrAssembler, which also covers a null assembler. Inside
   * the add-EJB scope it creates the beans, appends new visible contexts to the startup list when
   * that list exists, and starts them; any exception is logged and the scope is always left.
   */
  private void addEjbs(AppInfo appInfo, ClassLoader cl, Assembler assembler, AppContext appContext, String webappId) {
    if (!(assembler instanceof JrAssembler)) {
      return;
    }
    JrAssembler jrAssembler = ((JrAssembler) assembler).jrAssembler();
    
    enterAddEjb(this);
    try {
      Set<Injection> injections = new HashSet<Injection>();
      List<String> ears = new ArrayList<String>();
      List<BeanContext> beanContexts = jrAssembler.initEjbs(cl, appInfo, appContext, injections, ears, webappId);
      
      if(allDeployments!=null) {
        // Ids of the startup contexts, used to skip contexts already in the list.
        Set<String> ejbBeanContexts=new HashSet<String>();
        for(BeanContext bc : allDeployments) ejbBeanContexts.add(bc.getId());
        for(BeanContext bc :beanContexts) {        
          if(bc.isHidden()) continue;
          if(ejbBeanContexts.contains(bc.getId())) continue;
          log.info("StartupObject: got new {}", bc.getId());
          allDeployments.add(bc);
        }
      }
      
      jrAssembler.startEjbs(true, beanContexts);
    } catch (Exception e) {
      log.error(e);
    } finally {
      exitAddEjb();
    }
  }
  
  // request scope
  public synchronized boolean rawRequest(Object context, Object request, Object response) {
    // The method is synchronized, so checks for one reloader never overlap. With an interval of
    // 1000 and lastCheck 10000, a request at 10500 returns false without checking.
    if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
        return false;
    }
    // Set before the watcher check, so a slow reload does not cause other requests to check again
    // right away.
    lastCheck = System.currentTimeMillis();
    
    boolean redirect = false;
    
    // Watchers are combined per check; with none registered, nothing is ever reloaded.
    if (!watchers.isEmpty() && MultiWatcher.make(watchers).hasChanged()) {
      log.info("Reloading application '{}'.", appModule.getModuleId());
      StopWatch sw = log.createStopWatch("OpenEjb#reload");
      try {
        redirect = reload();
      } finally {
        if (sw != null) {
            sw.stop();
        }
      }
      // Redirects only when reload reports possibly new servlets and the request is the agent's
      // servlet wrapper, sending the client back to the same URI so new mappings apply; true is
      // returned after the redirect is sent.
      if (redirect && request instanceof RebelHttpServletRequest) {
        try {
          RebelHttpServletResponse resp = (RebelHttpServletResponse) response;
          RebelHttpServletRequest req = (RebelHttpServletRequest) request;
    
          String queryString = req.getQueryString();
          // URI /app/x with query a=1 becomes /app/x?a=1; without a query the URI is used alone.
          String url = resp.encodeRedirectURL(req.getRequestURI() + (queryString != null ? "?" + queryString : ""));
          log.trace("We might have new servlets redirect to {}", url);
          resp.sendRedirect(url);
          return true;
        } catch (IOException e) {
          // A failed redirect is logged and false is returned.
          log.info("Redirect failed: " + e.getMessage(), e);
          return false;
        }
      }
      return false;
    }
    return false;
  }

  @SuppressWarnings("rawtypes")
  private ClassLoader replaceClassLoader(ClassLoader old, Map<ClassLoader, ClassLoader> replacedClassLoaders) {
    Object o = replacedClassLoaders.get(old);
    if (o == null) {
      o = old;
      // TempClassLoaders are recreated instead of being reused
      if (o instanceof TempClassLoader) {
        o = new TempClassLoader(old.getParent());
      }
      replacedClassLoaders.put(old, (ClassLoader) o);
    }
    return (ClassLoader) o;
  }
  
  @SuppressWarnings("rawtypes")
  private boolean reload() {
    Map<Module, ClassLoader> origClassloaders = new IdentityHashMap<Module, ClassLoader>();
    Map<ClassLoader, ClassLoader> replacedClassloaders = new IdentityHashMap<ClassLoader, ClassLoader>();
    
    // All module loaders are replaced before any finder rescans, so each rescan receives the
    // complete old-to-new loader mapping.
    log.info("Clearing annotation filters...");
    for (WebModule webModule : ((List<WebModule>) appModule.getWebModules())) {
      origClassloaders.put(webModule, webModule.getClassLoader());
      webModule.setClassLoader(replaceClassLoader(webModule.getClassLoader(), replacedClassloaders));
    } 
    for (EjbModule ejbModule : ((List<EjbModule>) appModule.getEjbModules())) {
      origClassloaders.put(ejbModule, ejbModule.getClassLoader());
      ejbModule.setClassLoader(replaceClassLoader(ejbModule.getClassLoader(), replacedClassloaders));
    }
    for (WebModule module : ((List<WebModule>) appModule.getWebModules())) {
      if (module.getFinder() instanceof JrAnnotationFinder) {
        ((JrAnnotationFinder) module.getFinder()).getAnnotationFinderHelper().rescan(replacedClassloaders);
      }
    }
    for (EjbModule module : ((List<EjbModule>) appModule.getEjbModules())) {
      if (module.getFinder() instanceof JrAnnotationFinder) {
        ((JrAnnotationFinder) module.getFinder()).getAnnotationFinderHelper().rescan(replacedClassloaders);
      }
    }
    
    // Clears each EJB jar's assembly descriptor and resets the resettable beans and each web
    // module, so reconfiguration re-derives them; the same replacement map is then passed to
    // doReload.
    log.info("Resetting descriptors...");
    for (EjbModule ejbModule : ((List<EjbModule>) appModule.getEjbModules())) {
      ejbModule.getEjbJar().setAssemblyDescriptor(null);
      for (EnterpriseBean e : ejbModule.getEjbJar().getEnterpriseBeans()) {
        if (e instanceof JrResettable) {
          ((JrResettable)e).jrReset();
        }
      }
    }
    
    for (WebModule webModule : ((List<WebModule>) appModule.getWebModules())) {
      ((JrResettable)webModule).jrReset();
      if (webModule.getWebApp() instanceof JrResettable) {
        ((JrResettable)webModule.getWebApp()).jrReset();
      }
    }
    
    return doReload(replacedClassloaders);
  }

  /**
   * Rebuilds the application info, adds new EJBs, refreshes existing ones, re-injects web modules
   * and reruns web context configuration; returns true when a web module gained servlets, telling
   * rawRequest to redirect.
   */
  private boolean doReload(Map<ClassLoader, ClassLoader> replacedClassloaders) {
    boolean redirect = false;
    
    // Configuration runs inside both the reloading and reloader scopes with the EJB class loader
    // as context loader; the finally block restores all three even when configuration throws.
    enterReloading();
    enterReloader(this);
    ClassLoader origClassLoader = null;
    AppInfo appInfo;
    AppInfo oldAppInfo;
    try {
      origClassLoader = Thread.currentThread().getContextClassLoader();
      MiscUtil.setContextClassLoader(ejbClassLoader);
      
      // Old application info is built before reconfiguring, so JAX-RS changes can be detected by
      // comparison at the end.
      oldAppInfo = configurationFactory.jrAppModuleToAppInfo(appModule);
      // create new appinfo
      appInfo = configurationFactory.jrConfigureApplication(appModule);
      
      // Points each registered Tomcat context info at the new application info and merges its JSF
      // annotated classes; the builder is assumed present because it is registered together with
      // the context.
      for (WebAppInfo webAppInfo : appInfo.webApps) {
        StandardContext standardContext = standardContexts.get(webAppInfo.moduleId);
        if (standardContext == null) {
          continue;
        }
        TomcatWebAppBuilder builder = tomcatWebAppBuilders.get(webAppInfo.moduleId);
        TomcatWebAppBuilder.ContextInfo contextInfo = builder.getContextInfo(standardContext);
        mergeJsfAnnotatedClasses(webAppInfo, standardContext, builder);
        contextInfo.appInfo = appInfo;
      }
    } finally {
      exitReloader();
      exitReloading();
      MiscUtil.setContextClassLoader(origClassLoader);
    }
    
    // Uses the same replacement map as reload, so a TempClassLoader already replaced there is not
    // replaced again.
    ClassLoader cl = replaceClassLoader(ejbClassLoader, replacedClassloaders);
    
    // Snapshot taken before addEjbs re-registers contexts, so refreshTimers still sees each bean's
    // pre-reload context and its old schedules.
    Map<String,BeanContext> oldEjbBeanContexts = new HashMap<String,BeanContext>(ejbBeanContexts);
    
    // EJBs of the main jars are added first; EJBs inside web apps follow, each with its web app's
    // class loader, assembler and context.
    addEjbs(appInfo, cl, ejbAssembler, ejbAppContext, null);
    
    if (!appInfo.webAppAlone) {
            for (WebAppInfo webAppInfo : appInfo.webApps) {
              StandardContext standardContext = standardContexts.get(webAppInfo.moduleId);
              if (standardContext == null) {
                continue;
              }
              ClassLoader classLoader = standardContext.getLoader().getClassLoader();
              Assembler assembler = webAssembler.get(webAppInfo.moduleId);
              AppContext appContext = webAppContext.get(webAppInfo.moduleId);
              addEjbs(appInfo, classLoader, assembler, appContext, webAppInfo.moduleId);
            }
    }
    
    // Records every deployment id of the new info, so the next reload's filterNewEjbs treats these
    // beans as existing.
    for (EjbJarInfo ejbJar : appInfo.ejbJars) {
      for (EnterpriseBeanInfo ejbInfo : ejbJar.enterpriseBeans) {
        if (!existingEjbs.contains(ejbInfo.ejbDeploymentId)) {
          log.info("Found new ejb {}", ejbInfo.ejbDeploymentId);
          existingEjbs.add(ejbInfo.ejbDeploymentId);
        }
      }
    }
    
    StopWatch refreshSW = log.createStopWatch("OpenEjb#refresh");
    try
    {
        // Refresh runs after all additions, first for jars outside web apps and then per web app,
        // mirroring the order of addEjbs.
        refreshEjb(appInfo, oldEjbBeanContexts, cl, null);
        if (!appInfo.webAppAlone) {
            for (WebAppInfo webAppInfo : appInfo.webApps) {
              StandardContext standardContext = standardContexts.get(webAppInfo.moduleId);
              if (standardContext == null) {
                continue;
              }
            ClassLoader classLoader = standardContext.getLoader().getClassLoader();
            refreshEjb(appInfo, oldEjbBeanContexts, classLoader, webAppInfo.moduleId);
          }     
            
        } 
    } 
    finally
    {
        refreshSW.stop();
    }   
    
    
    // Captured once; each web module's merge sets its own loader and restores this one.
    ClassLoader oldCl = MiscUtil.getContextClassLoader(); 
    
    // re-inject web objects
    for (WebAppInfo webAppInfo : appInfo.webApps) {
      StandardContext standardContext = standardContexts.get(webAppInfo.moduleId);
      if (standardContext == null) {
        continue;
      }  
      ClassLoader classLoader = standardContext.getLoader().getClassLoader();
      
      // A set, so initial and rebuilt injections that are equal appear once.
      Set<Injection> injections = new HashSet<Injection>();
      Collection<Injection> initialInjections = webInitialInjections.get(webAppInfo.moduleId);
      if (initialInjections != null) {
        injections.addAll(initialInjections);
      }
      try {
        injections.addAll((new InjectionBuilder(classLoader).buildInjections(webAppInfo.jndiEnc)));
        webInjections.put(webAppInfo.moduleId, injections);
        
        // bindings are built in comp scope for the web context
        JndiEncBuilder jndiEncBuilder = JndiEncBuilderInitiator.create(webAppInfo.jndiEnc, injections, webAppInfo.moduleId, "Bean", null, webAppInfo.uniqueId, classLoader);
        Map<String, Object> bindings = jndiEncBuilder.buildBindings(JndiEncBuilder.JndiScope.comp);
      
        TomcatJndiBuilder jndiBuilder = new TomcatJndiBuilder(standardContext, webAppInfo, injections);
        
        // mergeJndi runs inside the reloading scope so hooks can tell it is a reload.
        enterReloading();
        try {
          jndiBuilder.mergeJndi();
        } finally {
          exitReloading();
        }
        
        // Injections are replaced wholesale, but bindings are only added to, so keys no longer
        // produced stay bound.
        WebContext wc = webContexts.get(webAppInfo.moduleId);
        if (wc != null) {
          wc.getInjections().clear();
          wc.getInjections().addAll(injections);
          wc.getBindings().putAll(bindings);
        }
        
        // fix InjectionProcessors
        Object wsService = wsServices.get(webAppInfo.moduleId);
        if (wsService instanceof JrCxfService) {
          JrCxfService jrService = (JrCxfService) wsService;
          List<JrInjectionProcessor> processors = cxfServiceInjectionProcessors.get(jrService);
          if (processors != null) {
            for (JrInjectionProcessor processor : processors) {
              // Only dirty processors are reconstructed with the new bindings and injections.
              if (processor.isDirty()) {
                processor.jrReconstruct(bindings, injections);
              }
            }
          } else {
            log.trace("Skip reconstructing InjectionProcessors for {}. No processors registered.", (Object)webAppInfo.moduleId);
          }
        }
      } catch (Exception e) {
        // A failure skips the Java namespace merge for this web module and moves on to the next
        // one.
        log.error(e);
        continue;
      }

      // The web module's loader is made current so the naming context bound to it is found and
      // mergeJava writes into it.
      MiscUtil.setContextClassLoader(classLoader);
      NamingContext nc = null;
      // Write errors are switched off for the merge and switched back on afterwards only if they
      // were on before.
      boolean exceptionOnFailedWrite = false;
      try {
          nc = getCurrentClassLoaderNamingContext();
          if (nc != null) {
              exceptionOnFailedWrite = nc.getExceptionOnFailedWrite();
              nc.setExceptionOnFailedWrite(false);
          }
          TomcatJndiBuilder.mergeJava(standardContext);
      } catch (Exception e) {
          log.error(e);
      } finally {
          if (nc != null && exceptionOnFailedWrite) {
              nc.setExceptionOnFailedWrite(true);
          }
          
          MiscUtil.setContextClassLoader(oldCl);
      }
    }
    
    // Second pass for web modules with both a context and a web service: reruns context
    // configuration with any replaced temporary loader and compares servlet and filter counts
    // before and after.
    for (WebAppInfo webAppInfo : appInfo.webApps) {
      Object wsService = wsServices.get(webAppInfo.moduleId);
      StandardContext standardContext = standardContexts.get(webAppInfo.moduleId);
      if (standardContext != null && wsService != null) {
        StopWatch sw = log.createStopWatch("OpenEjb#web");
        try {
          Object[] oldFilterDef = findFilterDefs(standardContext);
          Container[] oldChildren = standardContext.findChildren();
    
          enterReloading();
          LifecycleListener[] lcl = standardContext.findLifecycleListeners();
          for (LifecycleListener listener : lcl) {
            if (listener instanceof JrOpenEJBContextConfig) {
              JrOpenEJBContextConfig config = ((JrOpenEJBContextConfig) listener);
              ClassLoader replacedCL = replacedClassloaders.get(config.jrGetTempClassLoader());
              if (replacedCL != null) {
            	  config.jrSetTempClassLoader(replacedCL);
              }
              config.configureStart();
            }
          }
    
          Container[] newChildren = standardContext.findChildren();
          Object[] newFilterDef = findFilterDefs(standardContext);
    
          // Only counts are compared: 3 children becoming 4 logs one new servlet, triggers
          // afterApplicationCreated and sets redirect, while replacing one servlet with another
          // goes unnoticed.
          if (oldChildren.length != newChildren.length) {
            log.info("We have " + (newChildren.length - oldChildren.length) + " new servlets");
            Method m = wsService.getClass().getMethod("afterApplicationCreated", AppInfo.class, WebAppInfo.class);
            m.invoke(wsService, appInfo, webAppInfo);
            
            redirect = true; // we might have new servlets
          }
          // A changed filter count restarts the context's filters.
          if (oldFilterDef.length != newFilterDef.length) {
            log.info("We have " + (newFilterDef.length - oldFilterDef.length) + " new filters");
            standardContext.filterStart();
          }
        } catch (Exception e) {
          log.error("Web rescan failed: " + e.getMessage(), e);
        } finally {
          if (sw != null) {
              sw.stop();
          }
          exitReloading();
        }
      } 
    }      
    reinitializeJaxRsIfNewEndpointsAdded(appInfo, oldAppInfo);
    clearFinders(appInfo);
    return redirect;
  }
  
  /**
   * Looks up the empty name in the naming context bound to the current thread's class loader,
   * which returns that context itself; any other result or a NamingException gives null.
   */
  private NamingContext getCurrentClassLoaderNamingContext() {
    try {
        Object o = ContextBindings.getClassLoader().lookup("");
        if (!(o instanceof NamingContext)) {
            return null;
        }
        return (NamingContext) o;
    } catch (NamingException e) {
        return null;
    }
  }
  
  private static Object[] findFilterDefs(final StandardContext standardContext) {
      // Invoked by name and cast to Object[], so no filter definition type is referenced at
      // compile time.
      return (Object[]) ReflectionUtil.invoke(standardContext, "findFilterDefs");
  }
  
  /**
   * Recreates a web module's JAX-RS application when its web info is new or changed, or a new REST
   * EJB class appeared; a failure for one module is logged and the others continue.
   */
  private void reinitializeJaxRsIfNewEndpointsAdded(AppInfo appInfo, AppInfo oldAppInfo) {
    for (WebAppInfo webAppInfo : appInfo.webApps) {
      try {
          WebAppInfo oldWebAppInfo = getWebAppInfoByModuleIdOrNull(oldAppInfo, webAppInfo.moduleId);
          Object jaxRsService = jaxRsServices.get(webAppInfo.moduleId);
          EjbJarInfo ejbJarInfo = getEJBJarInfo(appInfo, webAppInfo.moduleId);
          EjbJarInfo oldEjbJarInfo = getEJBJarInfo(oldAppInfo, webAppInfo.moduleId);
          if (jaxRsService != null && (hasWebAppInfoChanged(webAppInfo, oldWebAppInfo) || haveRestEJBsChanged(ejbJarInfo, oldEjbJarInfo))) {
              Method m = jaxRsService.getClass().getMethod("jrReCreateApplication", WebAppInfo.class, AppInfo.class);
              m.invoke(jaxRsService, webAppInfo, appInfo);
          }
      } catch (Exception e) {
          log.error("JAX-RS rescan failed: " + e.getMessage(), e);
      }
    }
  }

  /**
   * No new jar means no change and a missing old jar means a change. Otherwise only added REST EJB
   * classes count: old {A} and new {A, B} returns true, while old {A, B} and new {A} returns
   * false.
   */
  private boolean haveRestEJBsChanged(EjbJarInfo ejbJarInfo, EjbJarInfo oldEjbJarInfo) {
    if (ejbJarInfo == null) {
      return false;
    }

    if (oldEjbJarInfo == null) {
      return true;
    }

    Set<String> oldEJBRestServices = new HashSet<String>();
    for (EnterpriseBeanInfo enterpriseBeanInfo : oldEjbJarInfo.enterpriseBeans) {
        if (enterpriseBeanInfo.restService) {
            oldEJBRestServices.add(enterpriseBeanInfo.ejbClass);
        }
    }
    for (EnterpriseBeanInfo enterpriseBeanInfo : ejbJarInfo.enterpriseBeans) {
        if (enterpriseBeanInfo.restService && !oldEJBRestServices.contains(enterpriseBeanInfo.ejbClass)) {
            return true;
        }
    }
    return false;
  }

  /**
   * First jar whose module id matches, or null.
   */
  private EjbJarInfo getEJBJarInfo(AppInfo oldAppInfo, String moduleId) {
      for (EjbJarInfo ejbJarInfo : oldAppInfo.ejbJars) {
          if (ejbJarInfo.moduleId.equals(moduleId)) {
              return ejbJarInfo;
          }
      }
      return null;
  }

  /**
   * A module absent from the old info counts as changed; otherwise only counts are compared, so
   * REST classes {A, B} becoming {A, C} counts as unchanged.
   */
  private boolean hasWebAppInfoChanged(WebAppInfo webAppInfo, WebAppInfo oldWebAppInfo) {
    return oldWebAppInfo == null
            || nrOfRestClassesChanged(webAppInfo, oldWebAppInfo)
            || nrOfEjbRestServicesChanged(webAppInfo, oldWebAppInfo)
            ;
  }

  private boolean nrOfEjbRestServicesChanged(WebAppInfo webAppInfo, WebAppInfo oldWebAppInfo) {
    return oldWebAppInfo.ejbRestServices.size() != webAppInfo.ejbRestServices.size();
  }

  private boolean nrOfRestClassesChanged(WebAppInfo webAppInfo, WebAppInfo oldWebAppInfo) {
    return oldWebAppInfo.restClass.size() != webAppInfo.restClass.size();
  }

  /**
   * Compares with the given id as receiver, so module entries with a null id simply do not match.
   */
  private WebAppInfo getWebAppInfoByModuleIdOrNull(AppInfo appInfo, String webAppModuleId) {
      for (WebAppInfo webAppInfo : appInfo.webApps) {
          if (webAppModuleId.equals(webAppInfo.moduleId)) {
              return webAppInfo;
          }
      }
      return null;
  }
  
  /**
   * Adds each JSF annotated class list to the builder's map under the context's class loader,
   * creating the per-loader and per-name entries on first use; names are only added, never
   * removed.
   */
  private void mergeJsfAnnotatedClasses(WebAppInfo webAppInfo, StandardContext standardContext, TomcatWebAppBuilder builder) {
    
    Map<ClassLoader, Map<String, Set<String>>> jsfClasses = builder.getJsfClasses();
    
    Map<String, Set<String>> jsfClassesforContext = jsfClasses.get(standardContext.getLoader().getClassLoader());
    if (jsfClassesforContext == null) {
          jsfClassesforContext = new HashMap<String, Set<String>>();
          jsfClasses.put(standardContext.getLoader().getClassLoader(), jsfClassesforContext);
      }
    
    for (ClassListInfo info : webAppInfo.jsfAnnotatedClasses) {
        Set<String> classNames = jsfClassesforContext.get(info.name);
        if (classNames == null) {
            classNames = new HashSet<String>();
            jsfClassesforContext.put(info.name, classNames);
          }
        classNames.addAll(info.list);
    }
  }
    
  /**
   * Separate listener with priority -10 whose only job is running web context reloaders before
   * each request.
   */
  private class WebRequestListener extends RequestListenerAdapter {
      WebRequestListener() {
          super(-10);
      }

      @Override
      public void beforeRequest() {
          OpenEjbReloader.this.runWebContextReloaders();
      }
  }

  /**
   * Selects between the Jakarta and javax JACC APIs, so permissions can be rebuilt with whichever
   * one the server provides.
   */
  static abstract class ApiHelper {

      abstract public void doPermissions(String contextID);

      /**
       * When creating the Jakarta variant throws NoClassDefFoundError, the javax variant is used
       * instead.
       */
      static ApiHelper getInstance() {
          try {
              return new JakartaHelper();
          }
          catch (NoClassDefFoundError e) {
              return new JavaxHelper();
          }
      }

      static class JavaxHelper extends ApiHelper {
          @Override
          public void doPermissions(String contextID) {
              try {
                  // Passing true asks JACC to remove the existing policy statements for the
                  // context; errors are only logged.
                  javax.security.jacc.PolicyConfigurationFactory.getPolicyConfigurationFactory().getPolicyConfiguration(contextID, true);
              } catch (ClassNotFoundException e) {
                  log.error(e);
              } catch (javax.security.jacc.PolicyContextException e) {
                  log.error(e);
              }
          }
      }

      static class JakartaHelper extends ApiHelper {
          @Override
          public void doPermissions(String contextID) {
              try {
                  // Same as the javax variant, but with the jakarta.security.jacc classes.
                  PolicyConfigurationFactory.getPolicyConfigurationFactory().getPolicyConfiguration(contextID, true);
              } catch (ClassNotFoundException e) {
                  log.error(e);
              } catch (PolicyContextException e) {
                  log.error(e);
              }
          }
      }
  }
}
