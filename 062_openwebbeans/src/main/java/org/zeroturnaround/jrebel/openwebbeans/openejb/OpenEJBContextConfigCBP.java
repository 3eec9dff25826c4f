/*
 * Adjusts a web context configuration class at load time so that a reload reprocesses web
 * configuration without repeating startup registration. It may expose the temporary class loader
 * through JrOpenEJBContextConfig, and it skips jar URLs during annotation scanning while
 * reloading. It rewrites webConfig so that, during a reload, the base webConfig call becomes
 * reloadWebConfig, isInstance checks yield true, and initializers and listeners are not added
 * again. It then resets the record of processed annotation roots in one of two ways, depending on
 * the declared members, and adds a hook that rediscovers classes for registered servlet container
 * initializers.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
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

public class OpenEJBContextConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // The imported packages let the generated sources below use short names such as Set, Iterator,
    // WebAppInfo, ClassListInfo and ResourceUtils.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.openejb.assembler.classic");
    cp.importPackage("org.apache.openejb.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.openejb");
    // This runs before the processAnnotationsUrl check, so the accessor interface is added even
    // when the rest of the rewriting is skipped.
    implementJrOpenEJBContextConfig(ctClass, cp);
    try {
      // $1 is the URL argument; while reloading, jar URLs are not scanned, but other URLs still
      // are.
      ctClass.getDeclaredMethod("processAnnotationsUrl").insertBefore("if (" + OpenEjbReloader.class.getName() + ".isReloading() && ResourceUtils.isJarURL($1)){"
          + "  return;"
          + "}");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("OpenWebBeans").info("skip OpenEJBContextConfig, old tomee?");
      return;
    }
    // ContextConfig is the base class. It gets an empty reloadWebConfig so that the rewritten
    // webConfig and the override added later can call it, including through
    // super.reloadWebConfig().
    final CtClass ctContextConfig = cp.get("org.apache.catalina.startup.ContextConfig");
    ctContextConfig.addMethod(CtNewMethod.make("public void reloadWebConfig() {}", ctContextConfig));
    CtMethod webConfig = ctClass.getDeclaredMethod("webConfig");
    webConfig.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only the call to ContextConfig.webConfig is swapped; during a reload it runs
        // reloadWebConfig instead of the base configuration.
        if ("webConfig".equals(m.getMethodName()) && ctContextConfig.getName().equals(m.getClassName())) {
          m.replace("if (" + OpenEjbReloader.class.getName() + ".isReloading()) {"
              + "  reloadWebConfig();"
              + "}else {"
              + "  $proceed($$);"
              + "}");
        } else if ("isInstance".equals(m.getMethodName())) {
          // During a reload, every isInstance call inside webConfig reports true, whatever its
          // argument.
          m.replace("if (!" + OpenEjbReloader.class.getName() + ".isReloading()){"
              + "  $_ = $proceed($$);"
              + "} else {"
              + "  $_ = true;"
              + "}");
        } else if ("addServletContainerInitializer".equals(m.getMethodName()) || "addApplicationListener".equals(m.getMethodName())) {
          // Skipping these calls during a reload keeps initializers and application listeners from
          // being registered a second time.
          m.replace("if (!" + OpenEjbReloader.class.getName() + ".isReloading()){"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
    // Without this field neither reset strategy applies, and the initializer hook at the end is
    // not added either.
    if (!JavassistUtil.hasDeclaredField(ctClass, "webInfClassesAnnotationsProcessed")) {
      return;
    }
    // Two layouts are handled. If processAnnotations exists, roots are tracked in a new
    // processedRoots set; otherwise the existing webInfClassesAnnotationsProcessed collection is
    // cleared directly.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "processAnnotations")) {
      CtMethod processAnnotations = ctClass.getDeclaredMethod("processAnnotations");
      ctClass.addField(CtField.make("private final Set processedRoots = new HashSet();", ctClass));
      // Clearing at the start of each processAnnotations run makes every root count as new once
      // per run.
      processAnnotations.insertBefore("processedRoots.clear();");
      CtMethod isIncludedIn = ctClass.getDeclaredMethod("isIncludedIn");
      isIncludedIn.instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          if (f.getFieldName().equals("webInfClassesAnnotationsProcessed") && f.isReader()) {
            // Each read of the flag in isIncludedIn first takes its real value, then forces false
            // the first time a given current root appears in the run. For roots r1 then r1, the
            // first read yields false and the second yields the real value.
            f.replace("$_ = $proceed($$);"
                + "if (processedRoots.add(current)) {"
                + "  $_ = false;"
                + "}");
          }
        }
      });
    } else {
      // The processed names are cleared at the start of every webConfig, and the reloadWebConfig
      // override clears them before delegating, so both full and reload passes rescan.
      ctClass.getDeclaredMethod("webConfig").insertBefore("webInfClassesAnnotationsProcessed.clear();");
      ctClass.addMethod(CtNewMethod.make("public void reloadWebConfig() {"
          + "  webInfClassesAnnotationsProcessed.clear();"
          + "  super.reloadWebConfig();"
          + "}", ctClass));
      // Scans annotated class lists from the stored WebAppInfo. Each list's name is recorded
      // before its stream is processed, so a name is scanned at most once until the next clear. A
      // null info returns quietly, and any exception is logged as a warning.
      ctClass.addMethod(CtNewMethod.make("public void jrProcessAnnotationsURL(org.apache.tomcat.util.descriptor.web.WebXml webXml) {"
          + "  try {"
          + "    WebAppInfo webAppInfo = this.info.get();"
          + "    if (webAppInfo == null) return;"
          + "    for (Iterator it = webAppInfo.webAnnotatedClasses.iterator(); it.hasNext(); ) {"
          + "      ClassListInfo info = (ClassListInfo) it.next();"
          + "      if (!this.webInfClassesAnnotationsProcessed.contains(info.name)) {"
          + "        this.webInfClassesAnnotationsProcessed.add(info.name);"
          + "        internalProcessAnnotationsStream(info.list, webXml, false);"
          + "      }"
          + "    }"
          + "  } catch (Exception e) {"
          + "    LoggerFactory.getLogger(\"OpenWebBeans\").warn(\"Failed to process annotations, servlet adding might not work!\", e);"
          + "  }"
          + "}", ctClass));
    }
    // The initializer hook is added only when the class has the finder field that the generated
    // code queries.
    if (JavassistUtil.hasDeclaredField(ctClass, "finder")) {
      handleServletContainerInitializers(cp, ctClass, ctContextConfig);
    }
  }

  private void implementJrOpenEJBContextConfig(CtClass ctClass, ClassPool cp) throws Exception {
    // A class without a tempLoader field gets neither the interface nor its accessors.
    if (!JavassistUtil.hasDeclaredField(ctClass, "tempLoader"))  {
      return;
    }
    ctClass.addInterface(cp.get(JrOpenEJBContextConfig.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public ClassLoader jrGetTempClassLoader() {"
        + "  return tempLoader;"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrSetTempClassLoader(ClassLoader classLoader) {"
        + "  this.tempLoader = classLoader;"
        + "}", ctClass));
  }

  private void handleServletContainerInitializers(ClassPool cp, CtClass ctClass, CtClass contextConfig) throws NotFoundException, CannotCompileException {
    // Imports the packages of addClassesWithRightLoader's parameter types so the generated source
    // can name them unqualified.
    JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("addClassesWithRightLoader"));
    // The assignments to finder and tempLoader in processServletContainerInitializers are dropped,
    // so both fields keep their earlier values, which the reprocessing method reads.
    ctClass.getDeclaredMethod("processServletContainerInitializers").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.getFieldName().equals("finder") && f.isWriter()) {
          f.replace("");
        } else if (f.getFieldName().equals("tempLoader") && f.isWriter()) {
          f.replace("");
        }
      }
    });
    // For each map entry with a non-empty initializer collection, the key is loaded again by name
    // through tempLoader. An annotation key finds annotated classes, an interface key finds
    // implementations and any other key finds subclasses; the results go to
    // addClassesWithRightLoader. Failures are swallowed per initializer, and nothing happens when
    // the map is empty or finder is null.
    ctClass.addMethod(CtNewMethod.make("private void jrReprocessServletContainerInitializers() {"
        + "  if (typeInitializerMap.size() > 0 && finder != null) {"
        + "    ClassLoader loader = context.getLoader().getClassLoader();"
        + "    Iterator it = typeInitializerMap.entrySet().iterator();"
        + "    while(it.hasNext()) {"
        + "      Map$Entry entry = (Map$Entry)it.next();"
        + "      if (entry.getValue() == null || ((Collection)entry.getValue()).isEmpty()) {"
        + "        continue;"
        + "      }"
        + "      Class annotation = (Class)entry.getKey();"
        + "      Iterator it2 = ((Collection)entry.getValue()).iterator();"
        + "      while(it2.hasNext()) {"
        + "        ServletContainerInitializer sci = ((ServletContainerInitializer)it2.next());"
        + "        if (annotation.isAnnotation()) {"
        + "          try {"
        + "            Class reloadedAnnotation = (Class)(tempLoader.loadClass(annotation.getName()));"
        + "            addClassesWithRightLoader(loader, sci, finder.findAnnotatedClasses(reloadedAnnotation));"
        + "          } catch (Throwable th) {            "
        + "           }"
        + "        } else {"
        + "          try {"
        + "            Class reloadedClass = tempLoader.loadClass(annotation.getName());"
        + "            List implementations;"
        + "            if (annotation.isInterface()) {"
        + "              implementations = (List)(finder.findImplementations(reloadedClass));"
        + "            } else {"
        + "              implementations = (List)(finder.findSubclasses(reloadedClass));"
        + "            }"
        + "            addClassesWithRightLoader(loader, sci, implementations);"
        + "          } catch (Throwable th) {        "
        + "          }"
        + "        }"
        + "      }"
        + "    }"
        + "  }"
        + "}", ctClass));
    // The base class gets an empty hook so the subclass override can chain to super; the override
    // reprocesses initializers first and then calls up.
    contextConfig.addMethod(CtNewMethod.make("protected void jrCallRebelServletContainerInitializers() { }", contextConfig));
    ctClass.addMethod(CtNewMethod.make("protected void jrCallRebelServletContainerInitializers() {"
        + "  jrReprocessServletContainerInitializers();"
        + "  super.jrCallRebelServletContainerInitializers();"
        + "}", ctClass));
  }
}
