/*
 * Instruments the GlassFish deployment lifecycle class so that GlassFishReloader learns when
 * deployers load and when applications start or finish deploying. It also clears reloader state on
 * undeploy and lets deployable types be rescanned later. The start hook goes on prepare when the
 * class declares it, otherwise on deploy, and jrGetAppInfo hides the different result types of the
 * two. getDeployableTypes records the lifecycle on the context and, while isWeldReloading is true,
 * swaps in remapped archives.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplicationHolder;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrDeploymentContext;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrModuleInfo;
import org.zeroturnaround.jrebel.core.glassfish.util.ArchiveUtil;

public class ApplicationLifecycleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.api.deployment");
    cp.importPackage("org.glassfish.api.deployment.archive");
    cp.importPackage(JrModuleInfo.class.getName());
    implementRescanningTypes(ctClass);

    // A null registry entry means nothing is destroyed. Otherwise the Application metadata stored
    // on the module info is handed to destroy before the original undeploy body runs.
    ctClass.getDeclaredMethod("undeploy").insertBefore(
        "org.glassfish.internal.data.ApplicationInfo info = this.appRegistry.get(appName);"
      + "if (info != null) {"
      + "  JrModuleInfo jrinfo = (JrModuleInfo) info;"
      + "  " + GlassFishReloader.class.getName() + ".destroy("
      +     "(" + JrApplication.class.getName() + ") jrinfo.getMetaData(\"com.sun.enterprise.deployment.Application\")"
      +   ");"
      + "}");

    // jrGetAppInfo turns the result of the patched deployment start method into the app info
    if (JavassistUtil.hasDeclaredMethod(ctClass, "prepare")) {
      // With prepare, the start method returns an ApplicationDeployment, and the app info is read
      // from its appInfo field.
      ctClass.addMethod(CtNewMethod.make("private JrModuleInfo jrGetAppInfo(Object applicationDeployment) {"
        + "  Object appInfo = ((org.glassfish.internal.deployment.Deployment$ApplicationDeployment) applicationDeployment).appInfo;"
        + "  return (JrModuleInfo) appInfo; "
        + "}", ctClass));
      patchDeploymentStartMethod(cp, ctClass, "prepare");
    }
    else {
      // With deploy, the start method already returns the app info, so the cast is all that is
      // needed.
      ctClass.addMethod(CtNewMethod.make("private JrModuleInfo jrGetAppInfo(Object appInfo) {"
        + "  return (JrModuleInfo) appInfo; "
        + "}", ctClass));
      patchDeploymentStartMethod(cp, ctClass, "deploy");
    }

    CtMethod loadDeployerMethod = ctClass.getDeclaredMethod("loadDeployer");
    loadDeployerMethod.insertBefore(
      "" + GlassFishReloader.class.getName() + ".enterLoadDeployer();");
    // The exit hook runs as a finally block, so the enter and exit calls stay paired even when
    // loadDeployer throws.
    loadDeployerMethod.insertAfter(
      "" + GlassFishReloader.class.getName() + ".exitLoadDeployer();", true); // also runs when an exception is thrown
  }

  private void patchDeploymentStartMethod(ClassPool cp, CtClass ctClass, String name) throws CannotCompileException, NotFoundException {
    // The parameter list (Collection, ExtendedDeploymentContext) must match exactly, or
    // NotFoundException stops processing.
    CtMethod deploymentStart = ctClass.getDeclaredMethod(name, cp.get(new String[]{
        Collection.class.getName(),
        "org.glassfish.internal.deployment.ExtendedDeploymentContext"}));
    // The holder is read from the context's module metadata. If none is present, startDeploy
    // receives null, just as the factory hook passes it.
    deploymentStart.insertBefore(""
      + JrApplicationHolder.class.getName() + " jrHolder = (" + JrApplicationHolder.class.getName() + ") context.getModuleMetaData(" + JrApplicationHolder.class.getName() + ".class);"
      + JrApplication.class.getName() + " app = jrHolder != null ? jrHolder.getJrApplication() : null;"
      + GlassFishReloader.class.getName() + ".startDeploy(app);");
    // This runs only on normal return. It registers the context when the call produced a result
    // and the context implements JrDeploymentContext; a null result registers nothing.
    deploymentStart.insertAfter(""
      + "if ($_ != null && context instanceof " + JrDeploymentContext.class.getName() + ") {"
      + "  JrModuleInfo jrinfo = jrGetAppInfo($_);"
      + "  " + GlassFishReloader.class.getName() + ".registerDeploymentContext("
      + "     (" + JrApplication.class.getName() + ") jrinfo.getMetaData(\"com.sun.enterprise.deployment.Application\"),"
      + "     (" + JrDeploymentContext.class.getName() + ")context"
      + "   );"
      + "}");
    // Added after the registration hook, so it runs after it. As a finally block, $_ holds null
    // when the method throws, so endDeploy(true) covers both a thrown exception and a null result.
    deploymentStart.insertAfter(
      GlassFishReloader.class.getName() + ".endDeploy($_ == null);", true); // also runs when an exception is thrown
  }

  private void implementRescanningTypes(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // refreshDeployableTypes is a public, timed entry point that reruns the original
    // getDeployableTypes on a given context.
    ctClass.addMethod(CtMethod.make("public void refreshDeployableTypes(DeploymentContext context) throws IOException {"
        + "  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"ApplicationLifecycle#getDeployableTypes\");"
        + "  try {"
        + "    getDeployableTypes(context);"
        + "  } finally {"
        + "    sw.stop(); "
        + "  }"
        + "}", ctClass));

    // If ArchiveUtil.createArchive returns null, the original archive is used unchanged, so remap
    // never yields null for a non-null input.
    ctClass.addMethod(CtMethod.make("private ReadableArchive remap(ReadableArchive original) throws IOException {"
        + "  ReadableArchive rebel = (ReadableArchive) " + ArchiveUtil.class.getName() + ".createArchive("
        + "      ReadableArchive.class, "
        + "      original,"
        + "      original.getURI());"
        + "  if (rebel != null) {"
        + "    return rebel;"
        + "  } else {"
        + "    return original;"
        + "  }"
        + "}", ctClass));
    CtMethod getDeployableTypes = ctClass.getDeclaredMethod("getDeployableTypes");
    // Storing this lifecycle on a JrDeploymentContext lets later code reach refreshDeployableTypes
    // through the context.
    getDeployableTypes.insertAfter(""
        + "if ($1 instanceof " + JrDeploymentContext.class.getName() + ") {"
        + "  ((" + JrDeploymentContext.class.getName() + ") $1).setLifecycle(this);"
        + "}");
    // Calls inside getDeployableTypes are matched by method name only, so every call named
    // getSource or getExternalLibraries there is rewritten. Outside Weld reloading both behave as
    // before.
    getDeployableTypes.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("getSource".equals(methodName)) {
          m.replace("if (" + GlassFishReloader.class.getName() + ".isWeldReloading()) {"
              + "  $_ = remap($proceed($$));"
              + "} else {"
              + "  $_ = $proceed($$);"
              + "}");
        }
        else if ("getExternalLibraries".equals(methodName)) {
          // During reloading, libraries whose URI is not reloadable are dropped and the rest are
          // remapped. For example, three libraries with one reloadable URI yield a one-element
          // list.
          m.replace("if (" + GlassFishReloader.class.getName() + ".isWeldReloading()) {"
              + "  $_ = new ArrayList();"
              + "  for (Iterator it = $proceed($$).iterator(); it.hasNext(); ) {"
              + "    ReadableArchive archive = (ReadableArchive) it.next();"
              + "    if (" + ArchiveUtil.class.getName() + ".isReloadable(archive.getURI())) {"
              + "      $_.add(remap(archive));"
              + "    }"
              + "  }"
              + "} else {"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
  }
}
