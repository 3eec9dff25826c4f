/*
 * Instruments the OpenEJB bean context so each EJB watches its interfaces and bean class for
 * reloads and refreshes its method maps and injections lazily. processEjb always runs. It adds the
 * ClassEventListener and JrBeanContext interfaces and bookkeeping fields, plus constructor code
 * that registers the context with OpenEjbReloader and takes over the state of an earlier context
 * for the same bean. A class event only sets __dirty. The real work happens in jrReload, which
 * runs before getMatchingBeanMethod, getMethodInterceptors and jrGetOldSchedules. For OpenWebBeans
 * 1.2 or later, inject is also patched so new instances are registered with their OpenWebBeans
 * bean.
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
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansVersionUtil;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAbstractOwbBean;

public class BeanContextCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * This is Java source text for a logger named "OpenEjb", spliced into the injected code strings,
   * not a logger used by this processor.
   */
  private static final String openEjbLog = new StringBuilder()
      .append(LoggerFactory.class.getName())
      .append(".getLogger(\"")
      .append("OpenEjb")
      .append("\")")
      .toString();

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    processEjb(cp, ctClass);

    // The OpenWebBeans-specific inject patch is applied only for version 1.2 or later.
    // getCachingPolicy keys on this same flag, so the two outputs are cached separately.
    if (!OpenWebBeansVersionUtil.isOwb12orLater(cp)) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.apache.webbeans.component");
    cp.importPackage("org.apache.webbeans.component.AbstractOwbBean");
    cp.importPackage(JrAbstractOwbBean.class.getName());

    CtMethod injectMethod = ctClass.getDeclaredMethod("inject");
    // This added local carries the bean returned by the get call through to the insertAfter block.
    // It is set to null first so it has a value on paths where get is never reached.
    injectMethod.addLocalVariable("jrBeanDefinition", cp.get("org.apache.webbeans.component.InjectionTargetBean"));
    injectMethod.insertBefore("jrBeanDefinition = null;");
    injectMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every get call in inject is assumed to return an InjectionTargetBean, and its result is
        // cast to that type.
        if ("get".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);"
                  + "jrBeanDefinition = (org.apache.webbeans.component.InjectionTargetBean) $_;");
        }
      }
    });
    // Only OpenWebBeans beans whose class the reloader treats as reloadable have the new instance
    // and its second argument registered.
    injectMethod.insertAfter("if (jrBeanDefinition instanceof JrAbstractOwbBean) {"
        + "  JrAbstractOwbBean jrBean = (JrAbstractOwbBean)jrBeanDefinition;"
        + "  if (ReloaderFactory.getInstance().isReloadableClass(jrBean.jrGetBeanClass())) {"
        + "    " + openEjbLog + ".trace(\"Created new EJB instance of {} as {}\", MiscUtil.identityToString(jrBean.jrGetBeanClass()), MiscUtil.identityToString($1));"
        + "    jrBean.registerInstance($1, $2);"
        + "  }"
        + "}");
  }

  private void processEjb(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("javax.naming");
    cp.importPackage("org.apache.openejb");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.openejb.naming");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrBeanContext.class.getName()));

    // This is a per-thread constructor depth counter. The registration block runs only at depth 1.
    // For example, if constructor A calls this(...) into B, entering A gives 1 and B gives 2. B's
    // after-code sees 2 and skips, B's decrement restores 1, and then A's after-code runs the
    // block once.
    ctClass.addField(CtField.make("private static final ThreadLocal __init = new ThreadLocal();", ctClass));
    // This set holds the reloadable class hierarchies this context listens to. It stays null when
    // none of its classes are reloadable.
    ctClass.addField(CtField.make("private Set __interfaces;", ctClass));
    // The flag is set by onClassEvent and cleared at the start of jrReload.
    ctClass.addField(CtField.make("private volatile boolean __dirty = false;", ctClass));
    // This is a weak identity set of bean instances created via newInstance, which jrReload
    // reinjects. It is shared with any later context for the same bean.
    ctClass.addField(CtField.make("private Collection __instances = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());", ctClass));
    // These are the JNDI context wrappers that must be switched to the newest context's
    // jndiContext whenever a replacement context is built.
    ctClass.addField(CtField.make("private Collection __jndis = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());", ctClass));
    // Schedules captured during the last reload are handed out once by jrGetOldSchedules.
    ctClass.addField(CtField.make("private volatile Map __oldSchedules = null;", ctClass));

    // make some fields non-final
    JavassistUtil.removeFinalModifer(ctClass, "jndiContext");
    JavassistUtil.removeFinalModifer(ctClass, "methodMap");
    JavassistUtil.removeFinalModifer(ctClass, "methodContextMap");
    JavassistUtil.removeFinalModifer(ctClass, "viewContextMap");

    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (CtConstructor c: ctors) {
      c.insertBefore("AtomicInteger cnt = (AtomicInteger)__init.get();"
              + "if (cnt == null) {"
              + "  cnt = new AtomicInteger();"
              + "  __init.set(cnt);"
              + "}"
              + "cnt.incrementAndGet();");
      // The listener is added through WeakUtil.weakCEL, so the registration does not hold this
      // context strongly. If an older context is registered for the same app id, this one adopts
      // its containerData, instance and wrapper sets and dirty flag, adds the old jndiContext to
      // the wrappers, and swaps every wrapper to the new jndiContext. It then registers itself as
      // the latest context.
      c.insertAfter("AtomicInteger cnt = (AtomicInteger)__init.get();"
              + "if (cnt.intValue() == 1) {"
              + "  Collection ifaces = new ArrayList();"
              + "  if (getHomeInterface() != null)"
              + "    ifaces.add(getHomeInterface());"
              + "  if (getLocalInterface() != null)"
              + "    ifaces.add(getLocalInterface());"
              + "  if (getLocalHomeInterface() != null)"
              + "    ifaces.add(getLocalHomeInterface());"
              + "  if (getRemoteInterface() != null)"
              + "    ifaces.add(getRemoteInterface());"
              + "  ifaces.addAll(this.businessLocals);"
              + "  ifaces.addAll(this.businessRemotes);"
              + "  ifaces.add(this.beanClass);"
              + "  ifaces = ReloaderUtil.getReloadableClassHierarchies(ifaces);"
              + "  if (!ifaces.isEmpty()) {"
              + "    __interfaces = new HashSet(ifaces);"
              + "    Class[] ifaceArray = (Class[]) ifaces.toArray(new Class[ifaces.size()]);"
              + "    ReloaderFactory.getInstance().addClassReloadListener(ifaceArray, WeakUtil.weakCEL(this));"
              + "  }"
              // in case this bean has been already seen, make sure
              // all JndiContext instances merge their state and
              // the new one is used
              + "  BeanContext old = " + OpenEjbReloader.class.getName() + ".getEjbBeanContext(getModuleContext().getAppContext().getId(), this);"
              + "  if (old != null) {"
              + "    containerData = old.containerData;"
              + "    __instances = old.__instances;"
              + "    __jndis = old.__jndis;"
              + "    __dirty = old.__dirty;"
              + "    __jndis.add(old.jndiContext);"
              + "    for (Iterator it = __jndis.iterator(); it.hasNext();) {"
              + "      JrContextWrapper con = (JrContextWrapper)it.next();"
              + "      con.jrSwap(this.jndiContext);"
              + "    }"
              + "  }"
              + "  " + OpenEjbReloader.class.getName() + ".registerEjbBeanContext(getModuleContext().getAppContext().getId(), this);"
              + "  " + OpenEjbReloader.class.getName() + ".registerEjbJndiContext(getModuleContext().getAppContext().getId(), getId(), this.jndiContext);"
              + "}");
      // Passing true inserts the decrement as a finally block, so the depth counter also unwinds
      // when a constructor throws.
      c.insertAfter("AtomicInteger cnt = (AtomicInteger)__init.get();"
                  + "cnt.decrementAndGet();", true);
    }

    // $_ is the returned instance context; the bean it wraps is recorded for reinjection on
    // reload.
    ctClass.getDeclaredMethod("newInstance").insertAfter("__instances.add($_.getBean());");

    // This method is synchronized. checkAndReload goes first, so pending class changes can fire
    // events and set __dirty before it is tested. Nothing happens while OpenEjbReloader is adding
    // an EJB. A stale context copies the JNDI and method maps from the latest one and lets that
    // one reload. The latest context rebuilds its method map and reinjects each tracked instance
    // with the reloader's injections. Iteration holds the lock of the synchronized set, as
    // Collections.synchronizedSet requires. __dirty is cleared before the work, so events that
    // arrive meanwhile mark the context dirty again.
    ctClass.addMethod(CtNewMethod.make("private synchronized void jrReload() {"
        + "  ReloaderUtil.checkAndReload(__interfaces);"
        + "  if (__dirty && !" + OpenEjbReloader.class.getName() + ".isAddingEjb()) {"
        + "    " + openEjbLog + ".info(\"Reloading bean '{}'.\", getId());"
        + "    __dirty = false;"
        + "    __oldSchedules = " + OpenEjbReloader.class.getName() + ".getSchedules(this);"
        + "    BeanContext latest = " + OpenEjbReloader.class.getName() + ".getEjbBeanContext(getModuleContext().getAppContext().getId(), this);"
        + "    if (this != latest) {"
        + "      jndiContext = latest.jndiContext;"
        + "      methodMap = latest.methodMap;"
        + "      methodContextMap = latest.methodContextMap;"
        + "      viewContextMap = latest.viewContextMap;"
        + "      latest.jrReload();"
        + "    } else {"
        + "      this.methodMap.clear();"
        + "      createMethodMap();"
        + "      Context ctx = getJndiEnc();"
        + "      Context unwrapped = InjectionProcessor.unwrap(ctx);"
        + "      List injections = " + OpenEjbReloader.class.getName() + ".getEjbInjections(getModuleContext().getAppContext().getId(), getId());"
        + "      " + openEjbLog + ".info(\"Reinjecting bean '{}' with '{}' injections.\", getId(), Integer.valueOf(injections == null ? 0 : injections.size()));"
        + "      synchronized (__instances) {"
        + "        for (Iterator i = __instances.iterator(); i.hasNext(); ) {"
        + "          Object instance = i.next();"
        + "          " + JrInjectionProcessor.class.getName() + " injectionProcessor = (" + JrInjectionProcessor.class.getName() + ")new InjectionProcessor(this.beanClass, injections, unwrapped);"
        + "          injectionProcessor.jrReconstruct(instance);"
        + "        }"
        + "      }"
        + "    }"
        + "  }"
        + "}", ctClass));

    // This is a read-and-clear: a second call returns null unless another reload has stored
    // schedules in between.
    ctClass.addMethod(CtNewMethod.make("public Map jrGetOldSchedules() {"
        + "  jrReload();"
        + "  Map m = __oldSchedules;"
        + "  __oldSchedules = null;"
        + "  return m;"
        + "}", ctClass));

    // The flag can be read without triggering jrReload.
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsDirty() {"
        + "  return __dirty;"
        + "}", ctClass));


    // These two lookups are the points where pending class changes are applied.
    ctClass.getDeclaredMethod("getMatchingBeanMethod").insertBefore("jrReload();");
    ctClass.getDeclaredMethod("getMethodInterceptors").insertBefore("jrReload();");

    // Injections known to the reloader take precedence; when it has none for this bean, the
    // original body runs.
    ctClass.getDeclaredMethod("getInjections").insertBefore("List injections = " + OpenEjbReloader.class.getName() + ".getEjbInjections(getModuleContext().getAppContext().getId(), getId());"
        + "if (injections != null)"
        + "  return injections;");

    // This is the priority reported to the class event system for this listener.
    ctClass.addMethod(CtNewMethod.make("public int priority() {"
        + "  return 0;"
        + "}", ctClass));
    // Any event type for any watched class only marks the context dirty; the rebuild waits for the
    // next jrReload.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {"
        + "  __dirty = true;"
        + "}", ctClass));
  }

  /**
   * The processor's output depends on whether OpenWebBeans is 1.2 or later, so the cache key must
   * include that flag.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(OpenWebBeansVersionUtil.isOwb12orLater(cp));
  }
}
