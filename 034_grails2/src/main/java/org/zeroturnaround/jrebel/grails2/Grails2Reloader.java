/*
 * Keeps one reloader per JVM, created by initReloader, that drives class reloading for a Grails 2
 * application. Outside WAR deployment it registers a CompilerRequestListener that, at most once
 * per check interval, polls the project watcher for file changes, runs compileAll when callbacks
 * were added, and then fetches the grailsApplication bean. beforeDispatch, synchronized on the
 * instance and wrapped in the RELOAD_BLOCK_KEY monitor, runs checkAndReload on every application
 * class, runs the collected file-change callbacks, and fires pending class change events, and in
 * WAR mode it first rescans the rebel source directories for new classes. initReloader must run
 * before initDispatcherServlet, and both must run before beforeDispatch or the listener
 * dereference the dispatcher servlet.
 */
package org.zeroturnaround.jrebel.grails2;

import grails.util.Environment;
import grails.util.Holders;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.codehaus.groovy.grails.commons.GrailsApplication;
import org.codehaus.groovy.grails.compiler.GrailsProjectWatcher;
import org.codehaus.groovy.grails.plugins.GrailsPluginManager;
import org.springframework.context.ApplicationContext;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.grails2.util.FileChangeCallbackCollector;
import org.zeroturnaround.jrebel.grails2.util.ClasspathScanner;
import org.zeroturnaround.jrebel.grails2.util.JrGrailsProjectWatcherHolder;

/**
 * Reloader component with methods referenced from CBPs.
 */
public class Grails2Reloader {

  /**
   * Milliseconds, as passed to Thread.sleep, paused after compileAll before the Spring context is
   * used.
   */
  public static final long WAIT_AFTER_COMPILATION = 200;

  private static final Logger log = LoggerFactory.getLogger("Grails2");
  /**
   * Monitor key entered and exited around the whole body of beforeDispatch.
   */
  public static final String RELOAD_BLOCK_KEY = "SPRING_RELOAD_BLOCK";
  /**
   * Monitor key held only while the grailsApplication bean is fetched after a compilation.
   */
  private static final String SPRING_MUST_RELOAD = "SPRING_MUST_RELOAD";

  /**
   * Read once when the class is initialized, and when true the listener ignores the check interval
   * and checks on every request.
   */
  private static boolean TEST = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  /**
   * Only WeakUtil.weak(listener) is handed to the request integration, so this field keeps the
   * listener itself referenced from the reloader.
   */
  private CompilerRequestListener listener;
  protected JrGrailsDispatcherServlet grailsDispatcherServlet;
  private ServletContext servletContext;
  protected GrailsApplication grailsApplication;

  private ClasspathScanner classpathScanner;
  /**
   * Rebel source directories collected once by addRebelSources in WAR mode and rescanned on each
   * WAR-mode beforeDispatch, held in a set so that repeated directories collapse.
   */
  private Set<File> dirs = new HashSet<File>();

  /**
   * Created lazily by getCallbackCollector, or overwritten with the project watcher's collector
   * whenever a watcher is registered.
   */
  private FileChangeCallbackCollector callbackCollector;

  /**
   * Set only in the constructor from Environment.isWarDeployed(), and it chooses between compiling
   * on requests and scanning rebel source directories.
   */
  private boolean isWar = false;

  /**
   * Guards addRebelSources so that its work runs once, even though both addRebeSourceClasses
   * overloads call it.
   */
  private boolean isRebelSourcesAdded;

  // single reference to "self"
  private static Grails2Reloader instance;

  /**
   * If new classes are found, informs the plugin manager of them.
   */
  private void beforeDispatchWar() {
    Set<String> newClasses = findNewClasses();
    if (!newClasses.isEmpty()) {
      log.infoEcho("New classes found '{}'", new Object[]{newClasses});
      GrailsPluginManager pluginManager = Holders.getPluginManager();
      for (String clazzName : newClasses) {
        try {
          log.infoEcho("Processing class {}", new Object[]{clazzName});
          Class<?> clazz = loadApplicationClass(clazzName);
          if (null != clazz) {
            // Turns the class name into a relative path with a literal-dot regex, for example
            // "com.shop.BookController" becomes "com/shop/BookController.class", which is passed
            // as the changed file.
            File sourceFile = new File(clazzName.replaceAll("\\.", "/") + ".class");
            pluginManager.informOfClassChange(sourceFile, clazz);
          }
        } catch (Exception e) {
          // A failure for one class is logged and the loop continues with the remaining new
          // classes.
          log.error("informOfClassChange for {} failed with {}", clazzName, e);
        }
      }
    }
  }

  /**
   * All actions that should be blocked are done in this sync method.
   */
  public synchronized void beforeDispatch() {
    // The monitor is entered inside the try, so the finally block releases it even when a reload
    // throws.
    try {
      log.debug("Reload started '{}'", Thread.currentThread());
      MonitorUtil.enter(RELOAD_BLOCK_KEY);

      // in war mode new classes are discovered by scanning the rebel source dirs
      if (isWar) {
        beforeDispatchWar();
      }

      Reloader reloader = ReloaderFactory.getInstance();
      // Depends on initDispatcherServlet having stored the servlet, because a null servlet here
      // throws before any class is checked.
      Class<?>[] classes = grailsDispatcherServlet.getJrApplication().getAllClasses();

      if (classes != null && classes.length > 0) {
        for (int i = 0; i < classes.length; i++) {
          reloader.checkAndReload(classes[i]);
        }
      }

      // execute pending callbacks collected from file changes
      getCallbackCollector().executeAllCallbacks();

      // Each pending class is run through checkAndReload before firePendingClassChangeEvents, so
      // the events are fired after JRebel has checked that class. Names that cannot be loaded are
      // skipped.
      if (JrGrailsProjectWatcherHolder.getInstance() != null) {
        // new classes have to be informed on pending class changes
        Collection<String> pendingClassChanges = JrGrailsProjectWatcherHolder.getInstance().getPendingClassChanges();
        for (String pendingClassChange : pendingClassChanges) {
          Class<?> clazz = loadApplicationClass(pendingClassChange);
          if (null != clazz) {
            reloader.checkAndReload(clazz);
            GrailsProjectWatcher.firePendingClassChangeEvents(clazz);
          }
        }
      }

      log.debug("Reload ended '{}'", Thread.currentThread());
    } finally {
      MonitorUtil.exit(RELOAD_BLOCK_KEY);
    }
  }

  private Set<String> findNewClasses() {
    Set<String> beforeClasses = new HashSet<String>();
    Set<String> newClasses = new HashSet<String>();

    // The names are copied before scanning, so the comparison still holds if getClassNames returns
    // the scanner's live set. For example, before {A, B} and after {A, B, C} gives {C}, and
    // classes that disappeared are not reported.
    beforeClasses.addAll(classpathScanner.getClassNames());
    classpathScanner.scan(dirs);
    Set<String> afterClasses = classpathScanner.getClassNames();
    newClasses.addAll(afterClasses);
    newClasses.removeAll(beforeClasses);
    return newClasses;
  }

  /**
   * Loads through the Grails application's class loader and returns null when the class is not
   * found.
   */
  private Class<?> loadApplicationClass(String className) {
    Map<String, Class> classesByName = new HashMap<String, Class>();
    if (classesByName.get(className) != null) {
      return classesByName.get(className);
    } else {
      Class<?> cls = null;
      try {
        cls = grailsDispatcherServlet.getJrApplication().getClassLoader().loadClass(className);
        classesByName.put(className, cls);
      } catch (ClassNotFoundException e) {}
      return cls;
    }
  }

  /**
   * Makes sure the rebel sources are scanned, then adds to the given set each scanned class whose
   * name ends in "Controller" and is not already present, loading and initializing it through
   * classLoader. The same set is mutated and returned, and unlike the List overload this one does
   * not record grailsApplication.
   */
  public Set<Class<?>> addRebeSourceClasses(JrGrailsApplication grailsApplication, Set<Class<?>> classes, ClassLoader classLoader) {

    addRebelSources(grailsApplication);

    final Set<String> classNames = new HashSet<String>(classes.size());
    for (Class<?> clazz : classes) {
      classNames.add(clazz.getName());
    }

    for (String clazzName : classpathScanner.getClassNames()) {
      if (!classNames.contains(clazzName)) {
        // just check for Controllers 
        if (clazzName.endsWith("Controller")) {
          Class<?> clazz;
          try {
            clazz = Class.forName(clazzName, true, classLoader);
            classes.add(clazz);
          } catch (ClassNotFoundException e) {
            // A scanned name that cannot be loaded is only warned about, so the remaining classes
            // are still added.
            log.warn("Class with name [" + clazzName + "] was not found, and hence not loaded. Possible empty class or script definition?");
          }
        }
      }
    }
    return classes;
  }

  /**
   * Same as the Set overload, but it also stores the application in the grailsApplication field.
   * Names are checked against the list's original contents, so a class already in the list is not
   * appended twice.
   */
  public List<Class<?>> addRebeSourceClasses(JrGrailsApplication grailsApplication, List<Class<?>> classes, ClassLoader classLoader) {
    // The cast requires the JrGrailsApplication argument to also implement GrailsApplication,
    // otherwise it throws ClassCastException.
    this.grailsApplication = (GrailsApplication) grailsApplication;

    addRebelSources(grailsApplication);

    final Set<String> classNames = new HashSet<String>(classes.size());
    for (Class<?> clazz : classes) {
      classNames.add(clazz.getName());
    }

    for (String clazzName : classpathScanner.getClassNames()) {
      if (!classNames.contains(clazzName)) {
        // just check for Controllers 
        if (clazzName.endsWith("Controller")) {
          Class<?> clazz;
          try {
            clazz = Class.forName(clazzName, true, classLoader);
            classes.add(clazz);
          } catch (ClassNotFoundException e) {
            log.warn("Class with name [" + clazzName + "] was not found, and hence not loaded. Possible empty class or script definition?");
          }
        }
      }
    }
    return classes;
  }

  /**
   * Outside WAR mode this only sets the flag, so no directories are ever given to the scanner.
   */
  private void addRebelSources(JrGrailsApplication grailsApplication) {
    if (isRebelSourcesAdded) {
      return;
    }
    if (isWar) {
      // collect the rebel source dirs of the application's class loader
      if (grailsApplication != null) {
        // Asks JRebel for the rebel sources of the loader that loaded the application class,
        // skipping a null array and entries without a directory.
        RebelSource[] rebelSources = IntegrationFactory.getInstance().getRebelSources(grailsApplication.getClass().getClassLoader());
        if (rebelSources != null) {
          for (RebelSource rebelSource : rebelSources) {
            File dir = rebelSource.getDir();
            if (dir != null) {
              log.debug("Creating scanner for {}", dir);
              dirs.add(dir);
            }
          }
        }
      }

      if (!dirs.isEmpty()) {
        classpathScanner.scan(dirs);
      }
    }
    // Set even when no directory was found, so a later call does not retry the lookup.
    isRebelSourcesAdded = true;
  }

  /**
   * When a project watcher is registered, its collector replaces the field on every call, so the
   * listener counts callbacks on the collector the watcher fills. Otherwise one collector is
   * created lazily and kept.
   */
  public FileChangeCallbackCollector getCallbackCollector() {
    if (JrGrailsProjectWatcherHolder.getInstance() != null) {
      callbackCollector = JrGrailsProjectWatcherHolder.getInstance().getCallbackCollector();
    } else if (callbackCollector == null) {
      callbackCollector = new FileChangeCallbackCollector();
    }
    return callbackCollector;
  }

  /**
   * Listener responsible for checking resource changes and triggering compile.
   */
  private static class CompilerRequestListener implements RequestListener {

    /**
     * Read once from the JRebel configuration when the class is initialized.
     */
    private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
    private volatile long lastCheck = 0;
    private Grails2Reloader reloader;
    private long lastCompilationTimestamp = 0;

    public CompilerRequestListener(Grails2Reloader reloader) {
      this.reloader = reloader;
    }

    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
      return false;
    }

    @Override
    public void beforeRequest() {
      JrGrailsProjectWatcher grailsProjectWatcher = JrGrailsProjectWatcherHolder.getInstance();
      if (grailsProjectWatcher != null) {
        // Locking on the watcher stops concurrent requests from checking and compiling at the same
        // time.
        synchronized (grailsProjectWatcher) {
          // For example, with an interval of 1000 and lastCheck at 5000, the next check runs at
          // 6000 or later.
          if (lastCheck + CHECK_INTERVAL <= System.currentTimeMillis() || TEST) {
            lastCheck = System.currentTimeMillis();
            if (grailsProjectWatcher instanceof JrPollingDirectoryWatcher) {
              FileChangeCallbackCollector callbackCollector = reloader.getCallbackCollector();
              long callbackCountBefore = callbackCollector.callbackCount();

              // compile only if changes detected
              ((JrPollingDirectoryWatcher) grailsProjectWatcher).checkForChanges();

              long callbackCountAfter = callbackCollector.callbackCount();
              // Compiles when checkForChanges added callbacks, or when callbacks exist that were
              // added after the last compilation. For example, a count of 3 before and after, with
              // the last add at 9000 and the last compile at 8000, still compiles.
              if (callbackCountBefore != callbackCountAfter || (callbackCountAfter > 0 && lastCompilationTimestamp < callbackCollector.getLastAddTimestamp())) {
                // compile all
                log.infoEcho("Starting compilation...");
                grailsProjectWatcher.compileAll();
                lastCompilationTimestamp = System.currentTimeMillis();
                log.infoEcho("Compilation ended...");
                try {
                  Thread.sleep(WAIT_AFTER_COMPILATION);

                  if (reloader != null) {
                    ApplicationContext mainContext = reloader.grailsDispatcherServlet.getJrApplication().getMainContext();
                    if (mainContext != null) {
                      try {
                        // put a lock need to avoid problems with concurrent request
                        MonitorUtil.enter(SPRING_MUST_RELOAD);
                        // After the pause, the grailsApplication bean is fetched from the main
                        // context and, if there is one, from its parent, while the
                        // SPRING_MUST_RELOAD monitor is held.
                        mainContext.getBean("grailsApplication");
                        if (mainContext.getParent() != null) {
                          mainContext.getParent().getBean("grailsApplication");
                        }
                      } finally {
                        MonitorUtil.exit(SPRING_MUST_RELOAD);
                      }
                    } else {
                      log.warn("Spring context unavailable, can't reload");
                    }
                  } else {
                    log.warn("No reference to reloader, can't reload");
                  }
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }

              } else {
                log.info("No changes detected - compilation unnecessary, callback count={}, lastCompilationTimestamp={}, lastAddTimestamp={}",
                    new Object[]{callbackCountAfter, lastCompilationTimestamp, callbackCollector.getLastAddTimestamp()});
              }
            } else {
              log.warn("{} is not JrPollingDirectoryWatcher, compiling not possible", grailsProjectWatcher.getClass().getName());
            }
          }
        }
      } else {
        log.warn("grailsProjectWatcher is null, compiling not possible.");
      }

    }

    @Override
    public void requestFinally() {
      // no need to implement yet
    }

    @Override
    public int priority() {
      return 999100;
    }
  }

  public boolean isWar() {
    return isWar;
  }

  public ServletContext getServletContext() {
    return servletContext;
  }

  /**
   * Returns the single reloader instance, or null if not yet initialized.
   */
  public static Grails2Reloader getInstance() {
    return instance;
  }

  /**
   * Synchronized with a null check so that only the first call creates the instance, and later
   * calls with another context are ignored.
   */
  public static synchronized void initReloader(ServletContext servletContext) {
    if (instance == null) {
      instance = new Grails2Reloader(servletContext);
    }
  }

  private Grails2Reloader(ServletContext servletContext) {
    this.servletContext = servletContext;
    this.classpathScanner = new ClasspathScanner();

    // In WAR mode no listener is registered, so compilation on requests never happens and new
    // classes are found by directory scanning instead.
    isWar = Environment.isWarDeployed();
    if (!isWar) {
      listener = new CompilerRequestListener(this);
      RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weak(listener));
      log.trace("CompilerRequestListener registered");
    } else {
      log.trace("CompilerRequestListener not registered");
    }
  }

  /**
   * Does nothing when initReloader has not run yet, so the servlet would then stay unset.
   */
  public static void initDispatcherServlet(JrGrailsDispatcherServlet jrGrailsDispatcherServlet) {
    if (Grails2Reloader.getInstance() != null) {
      Grails2Reloader.getInstance().initDispatcherServletInternal(jrGrailsDispatcherServlet);
    }
  }

  /**
   * Stores the dispatcher servlet used to reach the application.
   */
  private void initDispatcherServletInternal(JrGrailsDispatcherServlet jrGrailsDispatcherServlet) {
    grailsDispatcherServlet = jrGrailsDispatcherServlet;
  }
}
