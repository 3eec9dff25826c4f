/*
 * Rewrites WebSphere's annotation helper class with Javassist at load time, so that injections
 * into reloadable classes can be replayed after those classes change. process adds tracking fields
 * and records the DeployedModule from the constructor. It also prefixes the inject method so that
 * each reloadable target is remembered per class and the helper registers itself with the
 * application's reloader. onEjbReload calls runReinject for each reloaded class, which re-runs
 * inject on the remembered targets with jrReInject set. Wrappers around doPreDestroy and
 * doPostConstruct keep teardown and lifecycle callbacks consistent with reloading.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Make ejb annotation helper aware to reloading.
 */
public class WASAnnotationHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Order matters here: the importPackage calls must come before any generated source that uses
   * short names such as Map or WeakUtil. Fields must exist before code strings refer to them, and
   * implementAnnotationHelper must add jrNameSpace before runReinject is compiled.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Used only while transforming, inside the ExprEditor; the generated code uses the static
    // jrLogger field added below.
    Logger jrLogger = LoggerFactory.getLogger("WebSphere");

    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.ws.webcontainer.webapp");
    cp.importPackage("com.ibm.wsspi.webcontainer.metadata");
    cp.importPackage("com.ibm.wsspi.webcontainer.collaborator");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere\");", ctClass));
    // Maps a target class to a synchronized weak set of the targets injected for it, so collected
    // instances drop out of the tracking.
    ctClass.addField(CtField.make("public final Map jrInjectMonitor = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // Holds JrInjectionTargetField targets injected during a reinject pass; runReinject calls
    // jrClear on each and empties the set afterwards.
    ctClass.addField(CtField.make("public final Set oldInjectionTargets = Collections.synchronizedSet(new HashSet());", ctClass));
    // True only inside runReinject's try block; it puts the edited inner inject calls into
    // filtered mode.
    ctClass.addField(CtField.make("public boolean jrReInject = false;", ctClass));
    // Class of the object whose doPreDestroy is running; runReinject skips that class.
    ctClass.addField(CtField.make("public Class doPreDestroyOn = null;", ctClass));
    ctClass.addField(CtField.make("public com.ibm.ws.runtime.deploy.DeployedModule jrDeployedModule = null;", ctClass));

    // Tried in order: injectMO, then inject(boolean, Object), then inject(Object).
    CtMethod inject = JavassistUtil.getDeclaredMethod(ctClass, "injectMO");
    if (inject == null)
      inject = JavassistUtil.getDeclaredMethod(ctClass, "inject", new String[] { "boolean", "java.lang.Object" });
    if (inject == null)
      inject = JavassistUtil.getDeclaredMethod(ctClass, "inject", new String[] { "java.lang.Object" });

    implementAnnotationHelper(cp, ctClass);
    implementReloadListener(cp, ctClass, inject);
    storeDeployedModule(ctClass);

    // For injectMO the class comes from $1.getObject(); otherwise it comes from the last
    // parameter, e.g. "$2" for inject(boolean, Object). The raw last argument is what is stored,
    // so runReinject can pass it straight back to inject. During a reinject pass, a null target
    // returns before the original body runs.
    inject.insertBefore(""
        + (("injectMO".equals(inject.getName())) ? "Object jrTarget = $1.getObject();" : "Object jrTarget = $" + inject.getParameterTypes().length + ";")
        + "Class klass = (jrTarget != null) ? jrTarget.getClass() : null;"
        + "if (ReloaderFactory.getInstance().isReloadableClass(klass)) {"
        + "  Set s;"
        + "  synchronized (jrInjectMonitor) {"
        + "    s = (Set) jrInjectMonitor.get(klass);"
        + "    if (s == null) {"
        + "      jrInjectMonitor.put(klass, Collections.synchronizedSet(WeakUtil.createWeakHashSet()));"
        + "      s = (Set) jrInjectMonitor.get(klass);"
        + "    }"
        + "  }"
        + "  if (!s.contains($" + inject.getParameterTypes().length + ")) {"
        + "    s.add($" + inject.getParameterTypes().length + ");"
        + "  }"
        + "  "
        + "  RebelApplication app = (RebelApplication) jrDeployedModule.getDeployedApplication();"
        + "  app.getReloader().registerWASAnnotationHelper(this);"
        + "} else if (jrReInject && jrTarget == null) {"
        + "  return;"
        + "}");

    // Rewrites the per-target inject calls made inside inject. Either the target is the second
    // argument of type InjectionTarget ($2), or it is the receiver ($0). In reinject mode,
    // ordinary targets inject as usual. JrInjectionTargetField targets inject only if
    // jrShouldInject accepts the instance, and are then queued for clearing. Exceptions are
    // logged, not thrown, so one target cannot stop the pass.
    ExprEditor expr = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        try {
          // The name check runs first; if the call has fewer than two parameters, the array access
          // throws and the catch below logs it.
          if (m.getMethodName().equals("inject") && m.getMethod().getParameterTypes()[1].subtypeOf(cp.get("com.ibm.wsspi.injectionengine.InjectionTarget"))) {
            m.replace(""
                + "if (jrReInject) {"
                + "  try {"
                + "    if (!($2 instanceof JrInjectionTargetField)) {"
                + "      $_ = $proceed($$);"
                + "    } else if (((JrInjectionTargetField)$2).jrShouldInject($1)) {"
                + "      $_ = $proceed($$);"
                + "      oldInjectionTargets.add($2);"
                + "    } else if (jrLogger.isInfoEnabled()) {"
                + "      jrLogger.info(\"Skipping injection of {} on {}\", $2.getMember().getName(), MiscUtil.identityToString($1));"
                + "    }"
                + "  } catch (Exception e) {"
                + "    jrLogger.info(\"Injection failed on \" + MiscUtil.identityToString($1) + \" with: \" + e, e);"
                + "  }"
                + "} else {"
                + "  $_ = $proceed($$);"
                + "}"
                + "");
            jrLogger.info("inject of inject transformed");
          } else if (m.getMethodName().equals("inject") && m.getMethod().getDeclaringClass().subtypeOf(cp.get("com.ibm.wsspi.injectionengine.InjectionTarget"))) {
            m.replace(""
                + "if (jrReInject) {"
                + "  try {"
                + "    if (!($0 instanceof JrInjectionTargetField)) {"
                + "      $_ = $proceed($$);"
                + "    } else if (((JrInjectionTargetField)$0).jrShouldInject($1)) {"
                + "      $_ = $proceed($$);"
                + "      oldInjectionTargets.add($0);"
                + "    } else if (jrLogger.isInfoEnabled()) {"
                + "      jrLogger.info(\"Skipping injection of {} on {}\", $0.getMember().getName(), MiscUtil.identityToString($1));"
                + "    }"
                + "  } catch (Exception e) {"
                + "    jrLogger.info(\"Injection failed on \" + MiscUtil.identityToString($1) + \" with: \" + e, e);"
                + "  }"
                + "} else {"
                + "  $_ = $proceed($$);"
                + "}");
            jrLogger.info("inject of injectMO transformed");
          }
        } catch (Exception e) {
          // On any lookup or compile error the call site is left unchanged and editing continues
          // with the next call.
          if (jrLogger.isEnabled()) {
            jrLogger.log("Transforming inject failed:" + e.getMessage());
            jrLogger.error(e);
          }
        }
      }
    };

    // The same editor also covers the three-argument inject(boolean, Object, Class) overload when
    // the class declares it.
    inject.instrument(expr);
    try {
      ctClass.getDeclaredMethod("inject", cp.get(new String[] { "boolean", Object.class.getName(), Class.class.getName() })).instrument(expr);
    } catch (NotFoundException e1) {
      // Skip if 3-arg method is not present
    }

    // The original doPreDestroy body is kept as __doPreDestroy, so the wrapper below can call it.
    CtMethod origMethod = ctClass.getDeclaredMethod("doPreDestroy");
    ctClass.addMethod(CtNewMethod.copy(origMethod, "__doPreDestroy", ctClass, null));

    // The finally block clears doPreDestroyOn even if destruction throws, so later reloads of that
    // class are not skipped.
    origMethod.setBody(""
        + "{"
        + "  try {"
        + "    if ($1 != null)"
        + "      doPreDestroyOn = $1.getClass();"
        + "    __doPreDestroy($$);"
        + "  } finally {"
        + "    doPreDestroyOn = null;"
        + "  }"
        + "}");

    // For reloadable instances, finds the @PostConstruct methods by reflection on the current
    // class hierarchy, calls doInvokeChain and returns, bypassing the original body. Each class
    // contributes at most one method: it must be annotated, take no parameters, return void and be
    // non-static, and either have a new name or be private. For example, public init() in both
    // Child and Parent records only Child.init; if Parent.init were private, both are recorded. If
    // none is found, the original body runs.
    ctClass.getDeclaredMethod("doPostConstruct")
    .insertBefore(""
        + "{"
        + "  if ($1 != null && ReloaderFactory.getInstance().isReloadableClass($1.getClass())) {"
        + "    Set foundMethods = new HashSet();"
        + "    HashMap pcMethods = new HashMap();"
        + "    Class c = $1.getClass();"
        + "    while (c != null) {"
        + "      Method[] methods = c.getDeclaredMethods();"
        + "      for (int i = 0; i < methods.length; i++) {"
        + "        Method m = methods[i];"
        + "        java.lang.annotation.Annotation a = m.getAnnotation(javax.annotation.PostConstruct.class);"
        + "        if (a != null && (!foundMethods.contains(m.getName()) || Modifier.isPrivate(m.getModifiers())) && m.getParameterTypes().length == 0 && m.getReturnType() == Void.TYPE && !Modifier.isStatic(m.getModifiers())) {"
        + "          pcMethods.put(c.getName(), m.getName());"
        + "          foundMethods.add(m.getName());"
        + "          break;"
        + "        }"
        + "      }"
        + "      c = c.getSuperclass();"
        + "    }"
        + "    if (foundMethods.size() > 0) {"
        + "" + doInvokeChain(ctClass)
        + "      return;"
        + "    }"
        + "  }"
        + "}");
  }

  /**
   * Constructor shapes are tried in order and the first match wins; the WebApp-only form reaches
   * the module through WebAppImpl. If none matches, the CannotCompileException aborts process.
   */
  public void storeDeployedModule(CtClass ctClass) throws CannotCompileException {
    try {
      ctClass.getConstructor("(Lcom/ibm/ws/runtime/deploy/DeployedModule;Lcom/ibm/ws/webcontainer/metadata/WebModuleMetaDataImpl;Lcom/ibm/ws/webcontainer/webapp/WebApp;)V")
          .insertAfter("this.jrDeployedModule = $1;");
    } catch (NotFoundException e) {
      try {
        ctClass.getConstructor("(Lcom/ibm/ws/runtime/deploy/DeployedModule;)V")
            .insertAfter("this.jrDeployedModule = $1;");
      } catch (NotFoundException e1) {
        try {
          ctClass.getConstructor("(Lcom/ibm/ws/webcontainer/webapp/WebApp;)V")
              .insertAfter("this.jrDeployedModule = ((WebAppImpl) $1).getDeployedModule().getDeployedModule();");
        } catch (NotFoundException e2) {
          throw new CannotCompileException("unsupported version of " + ctClass.getName());
        }
      }
    }
  }

  /**
   * Builds the source for the doPostConstruct insertion to match doInvokeChain's return type. For
   * a void return it simply calls the method. Otherwise a returned Throwable is rethrown: as is
   * when it is a RuntimeException, wrapped otherwise. If the class declares
   * THROW_POSTCONSTRUCT_EXCEPTION, rethrowing also requires that flag to be true.
   */
  public String doInvokeChain(CtClass ctClass) throws NotFoundException {
    if (ctClass.getDeclaredMethod("doInvokeChain").getReturnType() == CtClass.voidType) {
      return "doInvokeChain($1, pcMethods);";
    } else {
      String condition = JavassistUtil.hasDeclaredField(ctClass, "THROW_POSTCONSTRUCT_EXCEPTION") ? "th != null && THROW_POSTCONSTRUCT_EXCEPTION" : "th != null";
      return ""
          + "Throwable th = doInvokeChain($1, pcMethods);"
          + "if (" + condition + ") {"
          + "  if ((th instanceof RuntimeException)) {"
          + "    throw ((RuntimeException)th);"
          + "  }"
          + "  throw new RuntimeException(th);"
          + "}";
    }
  }

  private void implementReloadListener(ClassPool cp, CtClass ctClass, CtMethod inject) throws Exception {
    ctClass.addInterface(cp.get(WasReloadListener.class.getName()));
    // Two parameters means inject(boolean, Object), so replays pass false as the first argument.
    boolean hasExtraBooleanParam = inject.getParameterTypes().length == 2;
    // Remembered targets are cast back to this last-parameter type when replayed.
    String injectionTargetType = inject.getParameterTypes()[inject.getParameterTypes().length - 1].getName();
    // Collects targets from every tracked class assignable to klass, so reloading a superclass
    // also replays its subclasses. The targets are copied under both locks so that the inject
    // calls run outside them. The namespace is entered with the stored metadata, and jrReInject
    // and the namespace are restored in finally. Queued old targets are cleared after the replay.
    ctClass.addMethod(CtNewMethod.make(""
        + "private void runReinject(Class klass) {"
        + "  if (doPreDestroyOn == klass)"
        + "    return;"
        + ""
        + "  Set instances = new HashSet();"
        + "  synchronized (jrInjectMonitor) {"
        + "    for (Iterator i = jrInjectMonitor.keySet().iterator(); i.hasNext(); ) {"
        + "      Class c = (Class) i.next();"
        + "      if (klass.isAssignableFrom(c)) {"
        + "        Set s = (Set) jrInjectMonitor.get(c);"
        + "        synchronized (s) {"
        + "          instances.addAll(s);"
        + "        }"
        + "      }"
        + "    }"
        + "  }"
        + ""
        + "  if (instances.isEmpty())"
        + "    return;"
        + ""
        + "  jrLogger.log(\"Reinjecting \" + instances.size() + \" instances of \" + klass);"
        + "  try {"
        + "    jrReInject = true;"
        + "    if (jrNameSpace != null)"
        + "      jrNameSpace.preInvoke(jrWebCollaboratorComponentMetaData);"
        + ""
        + "    for (Iterator it = instances.iterator(); it.hasNext(); )"
        + "      " + inject.getName() + "(" + (hasExtraBooleanParam ? "false, " : "") + "(" + injectionTargetType + ")it.next());"
        + ""
        + "    for (Iterator it = oldInjectionTargets.iterator(); it.hasNext(); ) {"
        + "      ((JrInjectionTargetField)it.next()).jrClear();"
        + "      it.remove();"
        + "    }"
        + "  } finally {"
        + "    jrReInject = false;"
        + "    if (jrNameSpace != null)"
        + "      jrNameSpace.postInvoke();"
        + "  }"
        + "}", ctClass));

    // Replays once per reloaded class, in the set's iteration order.
    ctClass.addMethod(CtMethod.make(""
        + "public void onEjbReload(Set reloadedClasses) throws Exception {"
        + "  for (Iterator it = reloadedClasses.iterator(); it.hasNext(); ) {"
        + "    runReinject((Class) it.next());"
        + "  }"
        + "}", ctClass));
  }

  /**
   * jrSetMetaData stores the namespace collaborator and component metadata; runReinject brackets
   * each replay with preInvoke and postInvoke when jrNameSpace is set.
   */
  private void implementAnnotationHelper(ClassPool cp, CtClass helperClass) throws NotFoundException, CannotCompileException {
    helperClass.addInterface(cp.get(JrAnnotationHelper.class.getName()));
    helperClass.addField(CtField.make("public IWebAppNameSpaceCollaborator jrNameSpace = null;", helperClass));
    helperClass.addField(CtField.make("public Object jrWebCollaboratorComponentMetaData = null;", helperClass));
    helperClass.addMethod(CtNewMethod.make(""
        + "public void jrSetMetaData(Object t1, Object t2) { "
        + "  jrNameSpace = (IWebAppNameSpaceCollaborator)t1; "
        + "  jrWebCollaboratorComponentMetaData = t2; "
        + "}", helperClass));
  }
}
