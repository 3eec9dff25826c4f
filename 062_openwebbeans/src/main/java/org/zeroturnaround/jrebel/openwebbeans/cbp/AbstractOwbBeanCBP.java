/*
 * Rewrites an OpenWebBeans bean class with Javassist so that each bean can track, re-inject and
 * reset its instances after a class reload. process adds the JrAbstractOwbBean interface, a helper
 * field and methods that delegate to the helper, and picks one of three reset() bodies from the
 * detected OWB version and the class's fields. It then edits create() to reuse a saved old
 * instance and to skip postConstruct while re-injecting, registers each created instance, and
 * unregisters it on destroy. Methods that delegate to __helper act only when it is non-null, and
 * constructors leave it null for classes that are not reloadable.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansVersionUtil;
import org.zeroturnaround.jrebel.openwebbeans.util.AbstractOwbBeanHelper;

public class AbstractOwbBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * A Java source expression, not a logger. It is spliced into the generated code, so each
   * generated log call runs LoggerFactory.getLogger("OpenWebBeans") at run time, for example LOG +
   * ".debug(...)".
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "OpenWebBeans" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // True when the pool does not hold OWB 1.2 or later. It selects the reset() body and turns on
    // the hashCode and setName edits further down.
    boolean isOlderOwb = !OpenWebBeansVersionUtil.isOwb12orLater(cp);

    // These imports let the generated source strings below use short names such as MiscUtil,
    // DeployedBeanSet and ReloaderFactory. A name that no imported package supplies makes
    // CtMethod.make or insertAfter fail with a compile error.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.util");
    cp.importPackage("org.apache.webbeans.component.AbstractOwbBean");
    cp.importPackage("org.apache.webbeans.component.creation");

    // will add signature's imports to the generated code
    JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("create"));

    // The other processors in this document cast beans to this interface to call isDirty,
    // reinjectInjectionPoints and the other added methods.
    ctClass.addInterface(cp.get(JrAbstractOwbBean.class.getName()));
    // Final, yet assigned only in the constructor code inserted at the end of process. A null
    // value means the bean class is not reloadable, and every guarded method below then does
    // nothing.
    ctClass.addField(CtField.make("public final " + AbstractOwbBeanHelper.class.getName() + " __helper;", ctClass));
    // Volatile, so a DeployedBeanSet stored by one thread is seen by later beforeBeanDeploy calls
    // on other threads.
    ctClass.addField(CtField.make("private volatile DeployedBeanSet deployedSet = null;", ctClass));

    // Undeploys the previous set before storing the new one, so each call replaces the set rather
    // than leaving two deployed for one bean.
    ctClass.addMethod(CtMethod.make(""
        + "public void beforeBeanDeploy(DeployedBeanSet dbs) {\n"
        + "  if (deployedSet != null) deployedSet.undeploy();\n"
        + "  this.deployedSet = dbs;\n"
        + "}", ctClass));

    /*
     * Public version of create(CreationalContext).
     */
    ctClass.addMethod(CtNewMethod.make(""
        + "public void jrCreate(Object creationalContext) {\n"
        + "  create((CreationalContext) creationalContext);\n"
        + "}", ctClass));

    /*
     * Re-inject the instance managed by this Bean.
     */
    ctClass.addMethod(CtNewMethod.make("" +
        "public void reinjectInjectionPoints() {\n"
        + "  if (__helper != null) {\n"
        + "    __helper.reinjectInjectionPoints();\n"
        + "  }\n"
        + "}", ctClass));

    /*
     * Register the created bean into Helper
     */
    ctClass.addMethod(CtNewMethod.make(""
        + "public void registerInstance(Object bean, Object creationalContext) {\n"
        + "  if (__helper != null) {\n"
        + "    __helper.registerInstance(bean, creationalContext);\n"
        + "  }\n"
        + "}", ctClass));

    /*
     * Marks the bean as dirty to be re-injected on the next call to create.
     */
    ctClass.addMethod(CtNewMethod.make(""
        + "public void markAsDirty() {\n"
        + "  if (__helper != null) {\n"
        + "    __helper.markAsDirty();\n"
        + "  }\n"
        + "}", ctClass));

    /*
     * Test if this Bean's associated instance(s)' is (are) dirty and need(s) to be re-injected on the next call to
     * create. Currently, this corresponds to calling the AbstractOwbBeanHelper isDirty method.
     */
    ctClass.addMethod(CtNewMethod.make(""
        + "public boolean isDirty() {\n"
        + "  if (__helper != null) {\n"
        + "    return __helper.isDirty();\n"
        + "  } else { "
        + "    return false;\n"
        + "  }\n"
        + "}", ctClass));

    /*
     * Test if this Bean's associated instance(s)' is (are) re-injecting their dependencies. This corresponds to calling
     * the AbstractOwbBeanHelper isReInjecting method.
     */
    ctClass.addMethod(CtNewMethod.make("" +
        "public boolean isReInjecting() {\n"
        + "  if (__helper != null) {\n"
        + "    return __helper.isReInjecting();\n"
        + "  } else { "
        + "    return false;\n"
        + "  }\n"
        + "}", ctClass));

    /*
     * Get the bean class without rising exception
     */
    ctClass.addMethod(CtNewMethod.make(""
        + "public Class jrGetBeanClass() {\n"
        + "  try { return getBeanClass(); } catch (Exception e) {  }\n"
        + "  return null;\n"
        + "}", ctClass));

    /*
     * Hook that can be hooked by sub class extension to save the state before the bean reset.
     */
    ctClass.addMethod(CtNewMethod.make("public void beforeReset() {}", ctClass));

    // Older OWB path. It first adds retainOldConstructorReference to ManagedBean, because both
    // older reset() bodies below call it on ManagedBean instances and must compile against it.
    if (isOlderOwb) {
      CtClass managedBeanClass = cp.get("org.apache.webbeans.component.ManagedBean");
      managedBeanClass.addMethod(CtMethod.make("" +
          "public void retainOldConstructorReference() {\n"
          + "  return null;\n"
          + "}", managedBeanClass));

      // getDeclaredField throws NotFoundException when the field is absent, so this probe picks
      // the reset() body. With webBeansContext, reset re-enables the bean and clears the annotated
      // element cache for its class. Without it, reset clears the name and qualifiers instead.
      try {
        ctClass.getDeclaredField("webBeansContext");
        // bean has a webBeansContext field
        ctClass.addMethod(CtNewMethod.make(""
            + "public void reset() {\n"
            + "  if (__helper == null) return;\n"
            + "  " + LOG + ".debug(\"Resetting {}\", MiscUtil.identityToString($0));\n"
            + "  beforeReset();\n"
            + "  if (this instanceof org.apache.webbeans.component.ManagedBean) {\n"
            + "    ((org.apache.webbeans.component.ManagedBean) this).retainOldConstructorReference();\n"
            + "  }\n"
            + "  enabled = true;\n"
            + "  injectionPoints.clear();\n"
            // Reset jrAnnotatedElementFactory cache
            + "  ((" + JrAnnotatedElementFactory.class.getName() + ")webBeansContext.getAnnotatedElementFactory()).reset(jrGetBeanClass());\n"
            + "  if (__helper != null) __helper.setReloaded();\n"
            + "}", ctClass));

      } catch (NotFoundException e) {
        // When WSEjbBean exists, the emitted code is "if (!isSpecializedBean()) {if (!(this
        // instanceof ...WSEjbBean)) name = null; }", so WSEjbBean instances keep their name.
        // Without that class, every non-specialized bean loses its name.
        boolean newerWas855 = JavassistUtil.hasClass(cp, "org.apache.webbeans.ejb.component.WSEjbBean");
        ctClass.addMethod(CtNewMethod.make(""
            + "public void reset() {\n"
            + "  if (__helper == null) return;\n"
            + "  " + LOG + ".info(\"Resetting old {} named {}\", MiscUtil.identityToString($0), name);\n"
            + "  beforeReset();\n"
            + "  if (this instanceof org.apache.webbeans.component.ManagedBean) {\n"
            + "    ((org.apache.webbeans.component.ManagedBean) this).retainOldConstructorReference();\n"
            + "  }\n"
            + "  if (!isSpecializedBean()) {"
            + (newerWas855 ? "if (!(this instanceof org.apache.webbeans.ejb.component.WSEjbBean))" : "")
            + "    name = null;\n"
            + "  }\n"
            + "  implQualifiers.clear();\n"
            + "  injectionPoints.clear();\n"
            + "  if (__helper != null) __helper.setReloaded();\n"
            + "}", ctClass));
      }
    } else { // newer OWB version with different Bean class hierarchy
      // Newer OWB hierarchy: reset is synchronized and delegates the producer reset through
      // JrInjectionTargetBean. Unlike the two older bodies, it never calls __helper.setReloaded().
      ctClass.addMethod(CtNewMethod.make(""
          + "public synchronized void reset() {\n"
          + "  if (__helper == null) return;\n"
          + "  " + LOG + ".debug(\"Resetting {}\", MiscUtil.identityToString($0));\n"
          + "  beforeReset();\n"
          + "  ((" + JrAnnotatedElementFactory.class.getName() + ")webBeansContext.getAnnotatedElementFactory()).reset(jrGetBeanClass());\n"
          + "  ((" + JrInjectionTargetBean.class.getName() + ")this).resetProducer(); "
          + "}", ctClass));
    }

    /*
     * Add another resettable dependency to be reset on bean's reset.
     */
    ctClass.addMethod(CtNewMethod.make("" +
        "public void addDependency(" + JrResettable.class.getName() + " r) {\n"
        + "  if (__helper != null) {\n"
        + "    __helper.addDependency(r);\n"
        + "  }\n"
        + "}", ctClass));

    /*
     * Reset all managed dependencies
     */
    ctClass.addMethod(CtNewMethod.make(""
        + "public void resetDependencies() {\n"
        + "  if (__helper != null) {\n"
        + "    __helper.resetDependencies();\n"
        + "  }\n"
        + "}", ctClass));

    // The three call-site edits cooperate during a reload. A produce or createInstance call hands
    // back the helper's saved old instance once and clears it, so the next create() calls the
    // original method again. postConstruct is skipped while re-injecting, so the lifecycle
    // callback does not run a second time on a reused object.
    ctClass.getDeclaredMethod("create").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("produce")) {
          m.replace("if (__helper != null && __helper.getOldInstance() != null) {\n"
              + "  $_ = __helper.getOldInstance();\n"
              + "  __helper.setOldInstance(null);\n"
              + "} else {\n"
              + "  $_ = $proceed($$);\n"
              + "}");
        } else if (m.getMethodName().equals("createInstance")) {
          m.replace("if (__helper != null && __helper.getOldInstance() != null) {\n"
              + "  $_ = __helper.getOldInstance();\n"
              + "  __helper.setOldInstance(null);\n"
              + "} else {\n"
              + "  $_ = $proceed($$);\n"
              + "}");
        } else if (m.getMethodName().equals("postConstruct")) { // skipped while re-injecting
          m.replace("if (__helper != null && __helper.isReInjecting()) {\n"
              + "  $_ = null;\n"
              + "} else {\n"
              + "  $_ = $proceed($$);\n"
              + "}");
        }
      }
    });

    // do not instrument hashCode() method in OWB
    if (isOlderOwb) {
      // Every declared method is scanned, so any method other than hashCode that assigns
      // cachedHashCode gets the guarded write.
      for (CtMethod m : ctClass.getDeclaredMethods()) {
        if (!"hashCode".equals(m.getName())) {
          m.instrument(new ExprEditor() {
            @Override
            public void edit(FieldAccess f) throws CannotCompileException {
              // With a null __helper the store goes ahead, so beans of non-reloadable classes
              // cache their hash normally; $proceed($$) performs the original field store.
              if (f.getFieldName().equals("cachedHashCode") && f.isWriter()) {
                // keep the cached hash code once the bean has been reloaded
                f.replace("if (__helper == null || !__helper.isReloaded()) {\n"
                    + "  $_ = $proceed($$);\n"
                    + "}");
              }
            }
          });
        }
      }
      // setName() reads the name only while the bean has not been reloaded
      ctClass.getDeclaredMethod("setName").instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          // When __helper is null, reads proceed normally, so beans that are not reloadable keep
          // their unmodified behaviour here.
          if (f.getFieldName().equals("name") && f.isReader()) {
            // $_ = null makes the read yield null, so after a reload setName sees no existing
            // name.
            f.replace("if (__helper == null || !__helper.isReloaded()) {\n"
                + "  $_ = $proceed($$);\n"
                + "}"
                + "else {\n"
                + "  $_ = null;\n" // just return null
                + "}");
          }
        }
      });
    }

    // register created instance to resettable bean
    ctClass.getDeclaredMethod("create").insertAfter(
        "if (__helper != null) {\n"
            + "   "
            + LOG
            + ".trace(\"Created new instance of {} as {}\", MiscUtil.identityToString(jrGetBeanClass()), MiscUtil.identityToString($_));\n"
            + "  __helper.registerInstance($_, $1);"
            + "}");

    // The destroy side pairs with the registerInstance call inserted after create(), so instances
    // leave the helper's registry when OWB destroys them.
    instrumentInstanceDestruction(ctClass);

    // The generated isCdiBean returns false on every bean class processed here.
    ctClass.addMethod(CtNewMethod.make(""
        + "public boolean isCdiBean() {\n"
        + "  return false;\n"
        + "}", ctClass));

    // Only constructors that call super get the helper initialization. A constructor that
    // delegates with this(...) reaches one of those, so __helper is still assigned exactly once,
    // as a final field requires.
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor c : constructors) {
      if (c.callsSuper()) {
        // Initialize the helper, if this class is enabled for reloading
        c.insertAfter(""
            + "if (ReloaderFactory.getInstance().isReloadableClass(jrGetBeanClass())) {\n"
            + "  __helper = new  " + AbstractOwbBeanHelper.class.getName() + "(this);\n"
            + "} else {\n"
            + "  __helper = null;\n"
            + "}");
      }
    }

  }

  /**
   * Uses one of two strategies. If destroyCreatedInstance exists, destroyInstance calls inside
   * destroy and destroyCreatedInstance are routed through jrDestroyInstance, whose finally block
   * unregisters the instance even when destroyInstance throws. Otherwise code is appended to
   * destroy with asFinally set to true, which gives the same guarantee on exceptions.
   */
  private void instrumentInstanceDestruction(CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "destroyCreatedInstance")) {
      // route destroyInstance() calls through jrDestroyInstance() to unregister the instance
      ctClass.addMethod(CtNewMethod.make(""
          + "private void jrDestroyInstance(Object instance, CreationalContext creationalContext) {\n"
          + "  try {\n"
          + "    destroyInstance(instance, creationalContext);\n"
          + "  } finally {\n"
          + "    if (__helper != null) {\n"
          + "      " + LOG + ".trace(\"Destroyed instance of {} as {}\", MiscUtil.identityToString(jrGetBeanClass()), MiscUtil.identityToString(instance));\n"
          + "      __helper.unregisterInstance($1);"
          + "    }\n"
          + "  }\n"
          + "}", ctClass));

      JavassistUtil.MethodCallReplaceEditor destroyInstanceExpEditor = new JavassistUtil.MethodCallReplaceEditor("destroyInstance", "jrDestroyInstance($$);");
      ctClass.getDeclaredMethod("destroy").instrument(destroyInstanceExpEditor);
      ctClass.getDeclaredMethod("destroyCreatedInstance").instrument(destroyInstanceExpEditor);
    } else {
      ctClass.getDeclaredMethod("destroy").insertAfter("" +
          "  if (__helper != null) {\n"
          + "    " + LOG + ".trace(\"Destroyed instance of {} as {}\", MiscUtil.identityToString(jrGetBeanClass()), MiscUtil.identityToString($1));\n"
          + "    __helper.unregisterInstance($1);\n"
          + "  }", true);
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key uses the same two pool-level checks that steer process: the OWB 1.2+ test and
    // the WSEjbBean check behind newerWas855. Two pools that differ in either check therefore
    // never share transformed bytes.
    return CachingPolicy.keyOnFlags(new boolean[] {
        OpenWebBeansVersionUtil.isOwb12orLater(cp),
        JavassistUtil.hasClass(cp, "org.apache.webbeans.ejb.component.WSEjbBean")});
  }
}
