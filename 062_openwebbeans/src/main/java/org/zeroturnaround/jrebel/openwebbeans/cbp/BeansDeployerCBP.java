/*
 * Rewrites the OpenWebBeans deployer class with Javassist so that reloaded classes can be
 * redeployed and revalidated in place. process first imports the packages that the injected source
 * strings name without qualification. It then adds null-returning lookup stubs to BeanManagerImpl,
 * a listener field and a set of __jr methods to the deployer, picking each body by which fields
 * and methods the deployer declares. After that it patches the define methods to register reload
 * listeners and reuse existing beans, and rewrites calls inside validate and deploy. __jrValidate
 * brackets validation with BeansDeployerHelper start/stop calls, and the rewritten calls in
 * validate read that state.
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
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansVersionUtil;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JrBeansDeployer;
import org.zeroturnaround.jrebel.openwebbeans.openejb.LifecycleHelper;

public class BeansDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    // Every CtMethod.make and CtNewMethod.make call below compiles source that uses short names
    // such as AnnotatedType, ScannerService, LoggerFactory and ReloaderFactory, so these imports
    // must be registered before the first make call.
    cp.importPackage(JrAbstractOwbBean.class.getName());
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.cbp");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.util");
    cp.importPackage("org.apache.webbeans.component");
    cp.importPackage("org.apache.webbeans.portable");
    cp.importPackage("org.apache.webbeans.annotation");
    cp.importPackage("org.apache.webbeans.container");
    cp.importPackage("org.apache.webbeans.ejb.common.component");
    cp.importPackage("org.apache.webbeans.ejb.component");
    cp.importPackage("org.apache.webbeans.exception");
    cp.importPackage("org.apache.webbeans.spi");
    cp.importPackage("org.apache.webbeans.util");

    // Import the packages used in the signature of BeanManagerImpl#createAnnotatedType:
    CtClass beanManagerClass = cp.get("org.apache.webbeans.container.BeanManagerImpl");
    // Imports whatever packages appear in that method's signature, so the injected code can name
    // those types without qualification.
    JavassistUtil.importSignatureUsedPackage(cp, beanManagerClass.getDeclaredMethod("createAnnotatedType"));

    // These bodies return null, and both injected call sites treat null as "no earlier bean": the
    // defineEjbBean rewrite and the ManagedBean constructor rewrite then fall back to $proceed.
    beanManagerClass.addMethod(CtMethod.make("public JrAbstractOwbBean jrGetBeanByBeanClass(Class clazz) {"
        + "  return null;}", beanManagerClass));
    beanManagerClass.addMethod(CtMethod.make("public Object jrGetOlderBean(Class clazz, Class target) {" + "  return null;}",
        beanManagerClass));

    // __jrListener starts null and is set only through __jrSetClassListener; the patched define
    // methods read it on every call.
    ctClass.addInterface(cp.get(JrBeansDeployer.class.getName()));
    ctClass.addField(CtField.make("private ClassEventListener __jrListener;", ctClass));

    // Chooses the __jrDeploySingleType body. With a webBeansContext field,
    // deploySingleAnnotatedType(Class, AnnotatedType) is preferred, then deployFromAnnotatedTypes;
    // without the field, the static AnnotatedElementFactory.getInstance() builds the type. If the
    // field exists but neither method does, no body is added here.
    if (JavassistUtil.hasDeclaredField(ctClass, "webBeansContext")) {
      if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "deploySingleAnnotatedType", new String[] { Class.class.getName(),
          "javax.enterprise.inject.spi.AnnotatedType" })) {
        ctClass.addMethod(CtNewMethod.make(
            "public void __jrDeploySingleType(Class implClass) {"
                + "  AnnotatedType type = webBeansContext.getAnnotatedElementFactory().newAnnotatedType(implClass);"
                + "  deploySingleAnnotatedType(implClass, type);" + "}", ctClass));

      } else if (JavassistUtil.hasDeclaredMethod(ctClass, "deployFromAnnotatedTypes")) {
        // When getBeanAttributes exists, deployFromAnnotatedTypes takes the Map it builds from the
        // one-element list rather than the list itself.
        if (!JavassistUtil.hasDeclaredMethod(ctClass, "getBeanAttributes")) {
          ctClass.addMethod(CtNewMethod.make("public void __jrDeploySingleType(Class implClass) {"
              + "  AnnotatedType type = webBeansContext.getAnnotatedElementFactory().newAnnotatedType(implClass);"
              + "  List list = new ArrayList();" + "  list.add(type);" + "  deployFromAnnotatedTypes(list);" + "}", ctClass));
        } else {
          ctClass
              .addMethod(CtNewMethod.make(
                  "public void __jrDeploySingleType(Class implClass) {"
                      + "  AnnotatedType type = webBeansContext.getAnnotatedElementFactory().newAnnotatedType(implClass);"
                      + "  List list = new ArrayList();" + "  list.add(type);" + "  Map map = getBeanAttributes(list);"
                      + "  deployFromAnnotatedTypes(map);" + "}", ctClass));
        }
      }
      // Fall back to old behaviour:
    } else {
      ctClass
          .addMethod(CtNewMethod.make(
              "public void __jrDeploySingleType(Class implClass) {"
                  + "  AnnotatedType type = AnnotatedElementFactory.getInstance().newAnnotatedType(implClass);"
                  + "  deploySingleAnnotatedType(implClass, type);" + "}", ctClass));
    }

    // With annotatedTypesFromBdaClassPath present, __jrDeployMultipleTypes rescans the whole
    // classpath and ignores implClasses. It clears notification caches, deploys XML and bean
    // attributes, and removes beans whose classes specialization disabled. After that it
    // configures producer specializations and removes disabled beans.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "annotatedTypesFromBdaClassPath")) {
      String notificationTarget;
      // The caches are cleared through webBeansContext only when that field's type declares
      // getNotificationManager; otherwise the bean manager expression from getBeanManager is used.
      if (JavassistUtil.hasDeclaredField(ctClass, "webBeansContext")
          && JavassistUtil.hasDeclaredMethod(ctClass.getDeclaredField("webBeansContext").getType(), "getNotificationManager")) {
        notificationTarget = "webBeansContext";
      } else {
        notificationTarget = getBeanManager(ctClass);
      }
      ctClass
          .addMethod(CtNewMethod.make(
              "public void __jrDeployMultipleTypes(ScannerService scanner, Collection implClasses) {"
                  + "  "
                  + notificationTarget
                  + ".getNotificationManager().clearCaches();"
                  + "  Map annotatedTypesPerBda = annotatedTypesFromClassPath(scanner);"
                  + "  deployFromXML(scanner);"
                  + "  Map beanAttributesPerBda = getBeanAttributes(annotatedTypesPerBda);"
                  + "  "
                  + JrSpecializationUtil.class.getName()
                  + " specializationUtil = ("
                  + JrSpecializationUtil.class.getName()
                  + ") new SpecializationUtil(this.webBeansContext);"
                  + "  Set disableClasses = specializationUtil.jrGetDisabled(beanAttributesPerBda);"
                  + "  deployFromBeanAttributes(beanAttributesPerBda);"
                  + "  BeanManagerImpl beanManager = this.webBeansContext.getBeanManagerImpl();"
                  + "  "
                  + JrBeanManagerImpl.class.getName()
                  + " jrBeanManager = ("
                  + JrBeanManagerImpl.class.getName()
                  + ") beanManager;"
                  + "  for (Iterator i = disableClasses.iterator(); i.hasNext(); ) {"
                  + "    Class c = (Class) i.next();"
                  + "    JrAbstractOwbBean removedBean = jrBeanManager.jrGetBeanByBeanClassName(c.getName());"
                  + "    if (removedBean != null) {" + "      beanManager.getBeans().remove(removedBean);" + "    }"
                  + "  }"
                  + "  "
                  + (JavassistUtil.hasDeclaredMethod(ctClass, "configureProducerMethodSpecializations") ? "configureProducerMethodSpecializations();"
                      : "this.webBeansContext.getWebBeansUtil().configureProducerMethodSpecializations();")
                  + "  removeDisabledBeans();" + "}", ctClass));

      // Filter the classes handed to annotatedTypesFromBdaClassPath.
      ctClass.getDeclaredMethod("annotatedTypesFromBdaClassPath").insertBefore(
          "$1 = " + LifecycleHelper.class.getName() + ".filter($1);");

    } else {
      // Call the specialization check, if the deployer has one.
      String specializations = "";
      // Without annotatedTypesFromBdaClassPath, each class is deployed one by one and then a
      // single specialization pass runs. processSpecializations wins over checkSpecializations,
      // and if neither exists the string stays empty and only the loop runs.
      if (JavassistUtil.hasDeclaredMethod(ctClass, "processSpecializations")) {
        specializations = "processSpecializations(scanner);";
      } else if (JavassistUtil.hasDeclaredMethod(ctClass, "checkSpecializations")) {
        specializations = "checkSpecializations(scanner);";
      }
      ctClass.addMethod(CtNewMethod.make("public void __jrDeployMultipleTypes(ScannerService scanner, Collection implClasses) {" + "  "
          + "  Iterator it = implClasses.iterator();" + "  while(it.hasNext()) {" + "    Class implClass = (Class)it.next();"
          + "    __jrDeploySingleType(implClass);" + "  }" + "  " + specializations + "}", ctClass));
    }

    // Checks for the exact (ScannerService) signature. The wrapper logs any exception instead of
    // letting it leave __jrDeployXml.
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "deployFromXML", new String[] { "org.apache.webbeans.spi.ScannerService" })) {
      ctClass.addMethod(CtNewMethod.make("public void __jrDeployXml(ScannerService scanner) {" + "  try {" + "    deployFromXML(scanner);"
          + "  } catch (Exception e){"
          + "    LoggerFactory.getLogger(\"OpenWebBeans\").error(\"XML parsing failed with: \" + e, e);" + "  }" + "}", ctClass));
    } else {
      // No deployFromXML: XML deployment is skipped.
      ctClass.addMethod(CtNewMethod.make("public void __jrDeployXml(ScannerService scanner) {" + "}", ctClass));
    }

    // Must be called before a define method runs; otherwise those methods log an error and
    // register no reload listener.
    ctClass.addMethod(CtNewMethod.make(
        "public void __jrSetClassListener(ClassEventListener listener) {" + "  __jrListener = listener;" + "}", ctClass));

    patchDefineManagedBean(cp, ctClass);
    patchDefineEnterpriseWebBean(cp, ctClass);

    // Copies the current beans into a new HashSet and hands them to startReValidating, then runs
    // validateInjectionPoints. The finally block always calls stopReValidating, so an exception
    // during validation cannot leave the helper in revalidating mode for the next normal validate.
    ctClass.addMethod(CtNewMethod.make(
        "public void __jrValidate(Set changedComponents, Set componentsWithInvalidInterceptorStack) {"
            + "  StopWatch sw = LoggerFactory.getLogger(\"OpenWebBeans\").createStopWatch(\"BeansDeployer#jrValidate\");" + "  "
            + "  Set deployedBeans = new HashSet(" + getBeanManager(ctClass) + ".getBeans());" + "  "
            + "  BeansDeployerHelper.startReValidating(changedComponents, componentsWithInvalidInterceptorStack, deployedBeans);"
            + "  try {" + "    validateInjectionPoints();" + "  }" + "  finally {"
            + "    BeansDeployerHelper.stopReValidating();" + "    sw.stop();" + "  }" + "}", ctClass));

    implementReValidateBeanNames(cp, ctClass);

    // Computed once outside the editor because the anonymous ExprEditor can only read a final
    // local.
    final boolean isOwb12OrLater = OpenWebBeansVersionUtil.isOwb12orLater(cp);

    CtMethod validate = ctClass.getDeclaredMethod("validate");
    validate.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // During revalidation, validateBeanNames is swapped for the injected reValidateBeanNames
        // with the same arguments; otherwise the original call runs.
        if ("validateBeanNames".equals(m.getMethodName())) {
          m.replace("{" + "  if (BeansDeployerHelper.isReValidating()) {"
              + "    reValidateBeanNames($$);" + "  }" + "  else {" + "    $proceed($$);" + "  }" + "}");
        } else if ("defineBeanInterceptorStack".equals(m.getMethodName()) && !isOwb12OrLater) {
          // Before OWB 1.2 only: the stack is defined only when the helper allows it, and is
          // emptied first so the original call rebuilds it from nothing.
          m.replace("{" + "  if (BeansDeployerHelper.shouldDefineBeanInterceptorStack($1)) {"
              + "    $1.getInterceptorStack().clear();" + "    $proceed($$);" + "  }"
              + "}");
        }
      }
    });

    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall c) throws CannotCompileException {
        // Matches by method name alone, so every clear or release call in deploy is removed,
        // whatever its receiver.
        if ("clear".equals(c.getMethodName()) || "release".equals(c.getMethodName())) {
          // Drop the clear/release calls.
          c.replace("");
        }
      }
    });
  }

  private void implementReValidateBeanNames(final ClassPool cp, final CtClass ctClass) throws CannotCompileException,
      NotFoundException {

    // The resolver comes from the static InjectionResolver.getInstance() when that method exists,
    // otherwise from the bean manager reached through webBeansContext.
    if (injectionResolverHasInstance(cp)) {
      ctClass.addMethod(CtNewMethod.make(
          "private InjectionResolver jrGetResolver() {" + "  return InjectionResolver.getInstance();" + "}", ctClass));

    } else {
      ctClass
          .addMethod(CtNewMethod.make("private InjectionResolver jrGetResolver() {"
              + "  return webBeansContext.getBeanManagerImpl().getInjectionResolver();" + "}", ctClass));
    }

    // Only fails if more than one bean still matches after filtering by alternatives. For example,
    // two beans named "cart" with one enabled alternative narrow to one and pass.
    ctClass
        .addMethod(CtMethod
            .make(
                "private void checkForDuplicates(String name) {"
                    + "  InjectionResolver resolver = jrGetResolver();"
                    + "  Set beans = resolver.implResolveByName(name);"
                    + "  if(beans.size() > 1) {"
                    + "     beans = resolver.findByAlternatives(beans);"
                    + "    if(beans.size() > 1) {"
                    + "      throw new WebBeansConfigurationException(\"There are two different beans with name : \" + name + \" in the deployment archieve \");"
                    + "    }" + "  }" + "}", ctClass));

    // The first pass runs the duplicate check for every name seen a second time. The second pass
    // rejects "x.y" when x is itself a name. For example, ["shop", "shop.cart"] gives
    // lastIndexOf('.') = 4, and substring "shop" is in processed, so it throws. Only the text
    // before the last dot is tested, so "a.b.c" checks "a.b".
    ctClass
        .addMethod(CtMethod
            .make(
                "private void reValidateBeanNames(Collection beanNames) { "
                    + " "
                    + " Set processed = new HashSet(); "
                    + " "
                    + " for (Iterator it = beanNames.iterator(); it.hasNext();) {"
                    + "   String name = (String) it.next(); "
                    + " "
                    + "   if (processed.contains(name)) { "
                    + "     checkForDuplicates(name); "
                    + "   } "
                    + " "
                    + "   processed.add(name); "
                    + " } "
                    + " "
                    + " for (Iterator it = beanNames.iterator(); it.hasNext();) { "
                    + "   String name = (String) it.next(); "
                    + "   int i = name.lastIndexOf('.'); "
                    + " "
                    + "   if (i != -1 && processed.contains(name.substring(0,i))) { "
                    + "     throw new WebBeansConfigurationException(\"EL name of one bean is of the form x.y, where y is a valid bean EL name, and x is the EL name of the other bean for the bean name :\" + name); "
                    + "   } " + " } " + "}", ctClass));

  }

  /**
   * getOrNull gives null when the class is absent, which yields false and selects the
   * webBeansContext resolver.
   */
  private boolean injectionResolverHasInstance(final ClassPool cp) {
    CtClass resolver = cp.getOrNull("org.apache.webbeans.container.InjectionResolver");
    return resolver != null && JavassistUtil.hasDeclaredMethod(resolver, "getInstance");
  }

  /**
   * Prefers the (Class, ProcessAnnotatedType) overload, whose annotated type comes from the event.
   * Otherwise it takes whichever defineEnterpriseWebBean is declared and uses its annotatedType
   * parameter. If neither is found, NotFoundException leaves process.
   */
  private void patchDefineEnterpriseWebBean(final ClassPool cp, final CtClass ctClass) throws NotFoundException,
      CannotCompileException {
    CtMethod method;
    String annotatedType;
    try {
      method = ctClass.getDeclaredMethod("defineEnterpriseWebBean",
          cp.get(new String[] { "java.lang.Class", "javax.enterprise.inject.spi.ProcessAnnotatedType" }));
      annotatedType = "processAnnotatedTypeEvent.getAnnotatedType()";
    } catch (NotFoundException e) {
      method = ctClass.getDeclaredMethod("defineEnterpriseWebBean");
      annotatedType = "annotatedType";
    }

    // On every call, the bean class is registered with the listener so its whole hierarchy is
    // watched for reloads.
    method.insertBefore("if(__jrListener == null) {"
        + "   LoggerFactory.getLogger(\"OpenWebBeans\").error(\"BeansDeployer does not have a class event listener set!\");"
        + "} else {" + "  ReloaderFactory.getInstance().addHierarchyReloadListener(" + annotatedType
        + ".getJavaClass(), __jrListener);" + "}");

    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall c) throws CannotCompileException {
        // While the class is reloading and the manager already holds a bean for it, that bean is
        // reset and reused instead of defining a new one. When WSEjbBean exists, a reused bean
        // with no qualifiers gets them back: NewWSEjbBean through a NewLiteral, other beans
        // through EjbBeanCreatorImpl.defineQualifier.
        if ("defineEjbBean".equals(c.getMethodName())) {
          c.replace("{" + "  if (" + LifecycleHelper.class.getName() + ".isReloadingClass($1) && "
              + getBeanManager(ctClass) + ".jrGetBeanByBeanClass($1) != null) {" + "    $_ = ($r) "
              + getBeanManager(ctClass) + ".jrGetBeanByBeanClass($1);" + "    ((" + JrResettable.class.getName()
              + ")$_).reset();"
              + (JavassistUtil.hasClass(cp, "org.apache.webbeans.ejb.component.WSEjbBean") ? "    if ($_ instanceof "
                  + "AbstractOwbBean && ((AbstractOwbBean"
                  + ")$_).getQualifiers().isEmpty()) {"
                  + "      LoggerFactory.getLogger(\"OpenWebBeans\").debug(\"Updating qualifiers for {}\", $_);"
                  + "      if ($_ instanceof NewWSEjbBean) {" + "        ((NewWSEjbBean)$_).addQualifier("
                  + "new NewLiteral($_.getBeanClass()));" + "      } else {"
                  + "        new EjbBeanCreatorImpl((WSEjbBean)$_).defineQualifier();" + "      }"
                  + "      LoggerFactory.getLogger(\"OpenWebBeans\").debug(\"Updated WSEjbBean is {}\", $_);" + "    }"

              : "") + "  }" + "  else {" + "    $_ = $proceed($$);" + "  }" + "}");
        }
      }
    });

  }

  /**
   * Returns source text, not a value. It is the instance field's manager when webBeansContext is
   * declared, otherwise the static BeanManagerImpl.getManager().
   */
  private String getBeanManager(final CtClass ctClass) {
    if (JavassistUtil.hasDeclaredField(ctClass, "webBeansContext")) {
      return "webBeansContext.getBeanManagerImpl()";
    } else {
      return "BeanManagerImpl.getManager()";
    }
  }

  /**
   * Lookup order: the (ProcessAnnotatedTypeImpl) overload, else whichever defineManagedBean is
   * declared. Then the (Class, ProcessAnnotatedTypeImpl) overload replaces either when present, so
   * it wins if several exist.
   */
  private void patchDefineManagedBean(ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method;
    String annotatedType;

    try {
      method = ctClass.getDeclaredMethod("defineManagedBean",
          cp.get(new String[] { "org.apache.webbeans.portable.events.ProcessAnnotatedTypeImpl" }));
      annotatedType = "processAnnotatedEvent.getAnnotatedType()";
    } catch (NotFoundException e) {
      method = ctClass.getDeclaredMethod("defineManagedBean");
      annotatedType = "annotatedType";
    }

    try {
      method = ctClass.getDeclaredMethod("defineManagedBean",
          cp.get(new String[] { Class.class.getName(), "org.apache.webbeans.portable.events.ProcessAnnotatedTypeImpl" }));
      annotatedType = "processAnnotatedEvent.getAnnotatedType()";
    } catch (NotFoundException e) {
      // intentionally left blank
    }

    // Same listener registration as in defineEnterpriseWebBean, applied to the method chosen
    // above.
    method.insertBefore("if(__jrListener == null) {"
        + "   LoggerFactory.getLogger(\"OpenWebBeans\").error(\"BeansDeployer does not have a class event listener set!\");"
        + "} else {" + "  ReloaderFactory.getInstance().addHierarchyReloadListener(" + annotatedType
        + ".getJavaClass(), __jrListener);" + "}");

    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall c) throws CannotCompileException {
        String methodName = c.getMethodName();
        // After the original getBean, a bean that has an id and whose return type is reloading is
        // swapped for the manager's existing passivation-capable bean with that id, which is then
        // reset.
        if ("getBean".equals(methodName)) {
          c.replace("{" + "  $_ = $proceed($$);"
              + "  if (" + LifecycleHelper.class.getName() + ".isReloadingClass($_.getReturnType())"
              + " && $_.getId() != null"
              + "      && $_.getWebBeansContext().getBeanManagerImpl().getPassivationCapableBean($_.getId()) != null) {"
              + "    $_ = ($r)$_.getWebBeansContext().getBeanManagerImpl().getPassivationCapableBean($_.getId());" + "    (("
              + JrResettable.class.getName() + ")$_).reset();" + "  }" + "}");
        }
        // The inserted source names the locals bean, beanManager, producerMethods and
        // producerFields, so the target method must have them in scope at this call. Only
        // non-decorator, non-interceptor JrAbstractOwbBean instances get beforeBeanDeploy.
        if ("isAnnotatedTypeDecoratorOrInterceptor".equals(methodName)) {
          c.replace("$_ = $proceed($$);" + "if (!$_ && bean instanceof JrAbstractOwbBean) {"
              + "  DeployedBeanSet dbs = new DeployedBeanSet(beanManager, bean, producerMethods, producerFields);"
              + "  ((JrAbstractOwbBean) bean).beforeBeanDeploy(dbs);" + "}");
        }
      }

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Each new ManagedBean is replaced by the older bean that the local manager returns for
        // the first constructor argument, reset, when one exists; otherwise the constructor runs.
        if ("org.apache.webbeans.component.ManagedBean".equals(e.getClassName())) {
          e.replace("Object o = manager.jrGetOlderBean($1, ManagedBean.class);" + "if (o != null) {" + "  $_ = (ManagedBean)o;"
              + "  ((" + JrResettable.class.getName() + ")$_).reset();" + "} else {" + "  $_ = $proceed($$);" + "}");
        }
      }

    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached output is keyed on the InjectionResolver.getInstance flag, which selects the
    // jrGetResolver body.
    return CachingPolicy.keyOnFlags(injectionResolverHasInstance(cp));
  }
}
