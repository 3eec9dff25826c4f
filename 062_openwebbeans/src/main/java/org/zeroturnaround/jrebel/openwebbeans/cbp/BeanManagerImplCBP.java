/*
 * Rewrites the OpenWebBeans bean manager class with Javassist so reloaded bean classes can be
 * found, swapped and cleaned up at runtime. process first imports packages so the injected source
 * strings can use short type names, then adds shared fields, edits addPassivationInfo and clear,
 * and adds lookup methods. It then makes the class implement JrBeanManagerImpl and hooks addBean
 * so every added bean is indexed by class name. Two maps are shared state: jrLatest maps a
 * passivation id to the newest bean of a reloading class, and jrClassNameToBeans maps a bean class
 * name to the beans registered under it.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.openwebbeans.openejb.LifecycleHelper;

public class BeanManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The Javassist compiler resolves the unqualified names in every later CtField.make and
    // CtMethod.make string through these imports, so they must come before any of those calls or
    // compilation fails.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    cp.importPackage(JrAbstractOwbBean.class.getName());
    cp.importPackage(JrAbstractContext.class.getName());
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.apache.webbeans.component");
    cp.importPackage("org.apache.webbeans.decorator");
    cp.importPackage("org.apache.webbeans.intercept");
    
    // Imports packages taken from the existing addBean method, so types it uses can be written
    // unqualified in the snippets below.
    JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("addBean"));
    
    // Keyed by passivation id, holding the replacement bean that addPassivationInfo refused to
    // store; public so code outside this class can read it.
    ctClass.addField(CtField.make("public final ConcurrentHashMap jrLatest = new ConcurrentHashMap();", ctClass));
    // Maps a bean class name to a synchronized set of beans; filled by the addBean hook and read
    // by getChangedBeans.
    ctClass.addField(CtField.make("private final ConcurrentHashMap jrClassNameToBeans = new ConcurrentHashMap();", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"OpenWebBeans\");", ctClass));

    // Each putIfAbsent call in addPassivationInfo is wrapped: if the bean's class is reloading,
    // the new bean goes into jrLatest and the result is forced to null, so later code sees no
    // earlier entry. Example: id X maps to old bean A, reloaded bean B arrives; putIfAbsent keeps
    // A and returns it, jrLatest gets X to B, and $_ becomes null.
    ctClass.getDeclaredMethod("addPassivationInfo").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("putIfAbsent")) {
          m.replace("{"
                  + "  $_ = $proceed($$);"
                  + "  if (" + LifecycleHelper.class.getName() + ".isReloadingClass(((OwbBean)$2).getBeanClass())) {"
                  + "    jrLatest.put($1, $2);"
                  + "    $_ = null;"
                  + "  }"
                  + "}");
        }
      }
    });

    // Runs after the original clear, so replacements recorded before a clear cannot be returned by
    // jrGetNewBean afterwards.
    ctClass.getDeclaredMethod("clear").insertAfter("jrLatest.clear();");

    // Linear scan of passivationBeans returning the first bean whose class name matches, or null;
    // every value is cast to JrAbstractOwbBean, so any other type throws ClassCastException.
    ctClass.addMethod(CtMethod.make(
            "public JrAbstractOwbBean jrGetBeanByBeanClassName(String className) {"
            + "  for (Iterator iter = passivationBeans.values().iterator(); iter.hasNext(); ) {"
            + "    JrAbstractOwbBean bean = (JrAbstractOwbBean) iter.next();"
            + "    if (className.equals(bean.getBeanClass().getName())) {"
            + "      return bean;"
            + "    }"
            + "  }"
            + "  return null;"
            + "}", ctClass));

    // Same scan as above but collects every match; returns an empty set, not null, when nothing
    // matches.
    ctClass.addMethod(CtNewMethod.make(
            "public Set jrGetAllBeansByBeanClassName(String className) {"
            + "  Set result = new HashSet();"
            + "  for (Iterator iter = passivationBeans.values().iterator(); iter.hasNext(); ) {"
            + "    Bean bean = (Bean) iter.next();"
            + "    if (className.equals(bean.getBeanClass().getName())) {"
            + "      result.add(bean);"
            + "    }"
            + "  }"
            + "  return result;"
            + "}", ctClass));

    // Matches on both the bean class and the exact runtime class of the bean object, so a subclass
    // of target does not match; null when nothing matches.
    ctClass.addMethod(CtMethod.make("public Object jrGetOlderBean(Class clazz, Class target) {  for (Iterator iter = getBeans().iterator(); iter.hasNext(); ) {    Bean bean = (Bean) iter.next();    if (bean.getBeanClass().equals(clazz) && bean.getClass() == target) {      return bean;    }  }  return null;}", ctClass));

    // Goes by name rather than Class identity, so a Class loaded again under the same name still
    // finds the stored bean.
    ctClass.addMethod(CtMethod.make("public JrAbstractOwbBean jrGetBeanByBeanClass(Class clazz) {  return jrGetBeanByBeanClassName(clazz.getName());}", ctClass));
    ctClass.addMethod(CtMethod.make("public JrAbstractContext getJrContext(Class scopeType) {  return (JrAbstractContext) getContext(scopeType);}", ctClass));
    // Returns the replacement recorded for old's id, else old itself; with jrLatest holding X to
    // B, a bean A with id X yields B.
    ctClass.addMethod(CtMethod.make(""
            + "public OwbBean jrGetNewBean(OwbBean old) {"
            + "  Object b = jrLatest.get(old.getId());"
            + "  if (b != null) {"
            + "    return (OwbBean)b;"
            + "  }"
            + "  return old;"
            + "}", ctClass));
        
    addMetricsHook(cp, ctClass);
    
    implementJrBeanManagerImpl(cp, ctClass);
  }

  private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Appends a version report for the runtime class to the constructors that insertAfterLeafCtors
    // selects.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"openwebbeans\", getClass());");
  }
  
  /**
   * The full cleaning code is added only when the class declares webBeansDecorators; otherwise
   * stubs are added, and their cleanDecorators and cleanInterceptors return null rather than an
   * empty set.
   */
  private void implementBeanCleaning(final CtClass ctClass) throws CannotCompileException {
    if (JavassistUtil.hasDeclaredField(ctClass, "webBeansDecorators")) {
      ctClass.addMethod(CtMethod.make(""
      + "public void jrCleanBeansByBeanClassName(String name) {"
      + "  jrClassNameToBeans.remove(name);"
      + "}", ctClass));

      // Clears the whole decorator stack of each injection-target bean that contains the decorator
      // and returns those beans; other bean kinds are skipped.
      ctClass.addMethod(CtNewMethod.make(""
      + "private Set clearDecorator(Collection components, Decorator decorator) {"
      + "  Set beansWithDecoratorsCleared = new HashSet();"
      + "  for (Iterator it = components.iterator();it.hasNext();){"
      + "    Bean bean = (Bean) it.next();"
      + "    if (!(bean instanceof AbstractInjectionTargetBean)) {"
      + "      continue;"
      + "    }"
      + "    AbstractInjectionTargetBean targetBean = (AbstractInjectionTargetBean) bean;"
      + "    if (targetBean.getDecoratorStack().contains(decorator)) {"
      + "      jrLog.trace(\"Clearing decorator stack for: {}\", targetBean);"
      + "      targetBean.getDecoratorStack().clear();"
      + "      beansWithDecoratorsCleared.add(targetBean);"
      + "    }"
      + "  }"
      + "  return beansWithDecoratorsCleared;"
      + "}", ctClass));

      // Removes each decorator whose bean class name equals changedClassName and gathers the
      // deployed beans whose decorator stacks were cleared because of it.
      ctClass.addMethod(CtNewMethod.make(""
      + "public Set cleanDecorators(String changedClassName, Set deployedBeans) {"
      + "  Set beansWithDecoratorsCleared = new HashSet();"
      + "  for (Iterator iter = webBeansDecorators.iterator(); iter.hasNext(); ) {"
      + "    Bean deco = (Bean) iter.next();"
      + "    if (changedClassName.equals(deco.getBeanClass().getName())) {"
      + "      jrLog.trace(\"Remove decorator on redeploy: {}\", deco);"
      + "      webBeansDecorators.remove(deco);"
      + "      beansWithDecoratorsCleared.addAll(clearDecorator(deployedBeans, (Decorator) deco));"
      + "    }"
      + "  }"
      + "  return beansWithDecoratorsCleared;"
      + "}", ctClass));

      // Once a stack holds the interceptor it is cleared in full; the break stops iterating the
      // stack that was just emptied.
      ctClass.addMethod(CtNewMethod.make(""
      + "private Set clearInterceptor(Collection components, Interceptor interceptor) {"
      + "  Set beansWithClearedInterceptors = new HashSet();"
      + "  for (Iterator it = components.iterator(); it.hasNext(); ){"
      + "    Bean bean = (Bean) it.next();"
      + "    if (!(bean instanceof AbstractInjectionTargetBean)) {"
      + "      continue;"
      + "    }"
      + "    AbstractInjectionTargetBean targetBean = (AbstractInjectionTargetBean) bean;"
      + "    for (Iterator interceptorStack = targetBean.getInterceptorStack().iterator(); interceptorStack.hasNext();) {"
      + "      InterceptorData data = (InterceptorData) interceptorStack.next();"
      + "      if (data.getWebBeansInterceptor().equals(interceptor)) {"
      + "        jrLog.trace(\"Clearing interceptor stack for: {}\", targetBean);"
      + "        targetBean.getInterceptorStack().clear();"
      + "        beansWithClearedInterceptors.add(targetBean);"
      + "        break;"
      + "      }"
      + "    }"
      + "  }"
      + "  return beansWithClearedInterceptors;"
      + "}", ctClass));

      // For an ArrayList the entry is removed through the iterator so the loop's iterator stays
      // valid; other collection types are removed from directly.
      ctClass.addMethod(CtNewMethod.make(""
      + "public Set cleanInterceptors(String changedClassName, Set deployedBeans) {"
      + "  Set beansWithClearedInterceptors = new HashSet();"
      + "  for (Iterator iter = webBeansInterceptors.iterator(); iter.hasNext(); ) {"
      + "    Bean inter = (Bean) iter.next();"
      + "    if (changedClassName.equals(inter.getBeanClass().getName())) {"
      + "      jrLog.trace(\"Remove interceptor on redeploy: {}\", inter);"
      + "      if (webBeansInterceptors instanceof ArrayList) {"
      + "        iter.remove();"
      + "      } else {"
      + "        webBeansInterceptors.remove(inter);"
      + "      }"
      + "      beansWithClearedInterceptors.addAll(clearInterceptor(deployedBeans, (Interceptor) inter));"
      + "    }"
      + "  }"
      + "  return beansWithClearedInterceptors;"
      + "}", ctClass));
    } else {
      // Stub branch: only the class-name index is cleaned.
      ctClass.addMethod(CtMethod.make(""
      + "public void jrCleanBeansByBeanClassName(String name) {"
      + "  jrClassNameToBeans.remove(name);"
      + "}", ctClass));
      ctClass.addMethod(CtMethod.make(""
      + "public Set cleanDecorators(String changedClassName, Set deployedBeans) {"
      + "  return null;"
      + "}", ctClass));
      ctClass.addMethod(CtMethod.make(""
      + "public Set cleanInterceptors(String changedClassName, Set deployedBeans) {"
      + "  return null;"
      + "}", ctClass));
    }
  }

  private void implementJrBeanManagerImpl(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Declares the interface whose methods are supplied by the code below and by
    // implementBeanCleaning.
    ctClass.addInterface(cp.get(JrBeanManagerImpl.class.getName()));

    CtMethod newBean = ctClass.getDeclaredMethod("addBean");

    newBean.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches calls by method name only, so any add or addInternalBean call inside addBean is
        // wrapped, and its first argument is cast to Bean.
        if ("add".equals(m.getMethodName())
        || "addInternalBean".equals(m.getMethodName())) {
          // putIfAbsent followed by get means that when threads race, all of them add to the one
          // set that won; the set is synchronized because getChangedBeans copies it under its
          // lock.
          m.replace("{"
                  + "  $_ = $proceed($$);"
                  + "  String beanClassName = ((Bean) $1).getBeanClass().getName();"
                  + "  jrClassNameToBeans.putIfAbsent(beanClassName, Collections.synchronizedSet(new HashSet()));"
                  + "  Set s = jrClassNameToBeans.get(beanClassName);"
                  + "  s.add($1);"
                  + "}");
        }
      }
    });

    // Returns null for a null argument; names with no indexed beans are skipped. Example: names
    // {a.B, x.Y} where only a.B has beans {b1, b2} gives {b1, b2}. Copying a synchronized set
    // needs its monitor held, hence the synchronized block.
    ctClass.addMethod(CtMethod.make(
      ""
      + "public Set getChangedBeans(Set changedClassNames) {"
      + "  if (changedClassNames == null) { return null; }"
      + "  Set result = new HashSet();"
      + "  for (Iterator it = changedClassNames.iterator(); it.hasNext();) {"
      + "    String changedClassName = (String) it.next();"
      + "    Set beans = jrClassNameToBeans.get(changedClassName);"
      + "    if (beans != null) {"
      + "      synchronized (beans) {"
      + "        result.addAll(beans);"
      + "      }"
      + "    }"
      + "  }"
      + "  return result;"
      + "}", ctClass));

    // Reads cacheProxies directly, returning whatever it holds for the contextual.
    ctClass.addMethod(CtMethod.make(""
      + "public Object jrGetCachedProxy(Object contextual) {"
      + "  return cacheProxies.get(contextual);"
      + "}", ctClass));
    
    // Adds the remaining interface methods, choosing full or stub versions by the fields present.
    implementBeanCleaning(ctClass);
  }

}
