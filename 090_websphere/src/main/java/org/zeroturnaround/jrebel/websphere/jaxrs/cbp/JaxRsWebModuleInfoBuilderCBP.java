/*
 * Rewrites a WebSphere JAX-RS web-module builder class so that each module info it builds keeps a
 * handle to a builder that can scan the module again later. The parameter count of build picks the
 * variant: with two parameters the added fields, constructor and methods carry the deployed module
 * and the module info, otherwise they also carry a module container. In each variant the body of
 * build is copied twice, into jrRescanClasses and jrRescanAdd, and each copy takes two extra Set
 * parameters. Expression editors then redirect the first two HashSet creations in each copy into
 * those Sets and replace selected calls. Public jrRescan and jrAddEndpoints methods call the
 * copies with the arguments the constructor saved.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.cbp;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.was.jaxrs.JrJaxRsModuleInfo;
import org.zeroturnaround.javarebel.was.jaxrs.JrJaxRsModuleInfoBuilder;

public class JaxRsWebModuleInfoBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the source strings compiled below use short names such as WeakReference,
    // Logger, Collections and JaxRsModuleInfo; without the right package, Javassist cannot resolve
    // a name and compiling that snippet fails.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.jaxrs.internal");
    cp.importPackage("com.ibm.ws.jaxrs20.server.component");
    cp.importPackage("com.ibm.ws.jaxrs20.metadata.builder");
    cp.importPackage("com.ibm.ws.jaxrs20.metadata");
    cp.importPackage("org.zeroturnaround.javarebel.was.jaxrs");

    // interface JrJaxRsModuleInfoBuilder
    ctClass.addInterface(cp.get(JrJaxRsModuleInfoBuilder.class.getName()));

    // The field is static, so all builder instances of the class share one logger.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // The class must declare a method named build, otherwise getDeclaredMethod throws
    // NotFoundException out of process; the number of parameters build takes, not its name, picks
    // the branch below.
    CtMethod build = ctClass.getDeclaredMethod("build");
    if(build.getParameterTypes().length == 2) {
      // two parameters: not Liberty
      // add fields dm, jaxRsModuleInfo
      ctClass.addField(CtField.make("private WeakReference dm = null;", ctClass));
      ctClass.addField(CtField.make("private WeakReference jaxRsModuleInfo = null;", ctClass));

      // add constructor with params dm, jaxRsModuleInfo
      ctClass.addConstructor(CtNewConstructor.make("private JaxRsWebModuleInfoBuilder(Object dm, Object jaxRsModuleInfo) {"
        + "  super(JaxRsModuleType.WEB);"
        + "  this.dm = new WeakReference(dm);"
        + "  this.jaxRsModuleInfo = new WeakReference(jaxRsModuleInfo);"
        + "}", ctClass));

      // Both copies are made before build itself is changed below, so neither jrRescanClasses nor
      // jrRescanAdd contains the inserted builder-attaching code, and a rescan never attaches
      // another builder.
      implementJrRescanMethod(cp, ctClass, build);
      implementJrAddNewEndpointsMethod(cp, ctClass, build);

      // assign a builder holding the build arguments to the module info
      build.addLocalVariable("jrModuleInfo", cp.get(JrJaxRsModuleInfo.class.getName()));
      // $1 and $2 are the arguments of build; when the second one implements JrJaxRsModuleInfo, a
      // new builder holding weak references to both is attached before the original body runs, so
      // every build call attaches a fresh builder, and other module info types are left alone.
      build.insertBefore("if ($2 instanceof JrJaxRsModuleInfo) {"
        + "  jrModuleInfo = (JrJaxRsModuleInfo)$2;"
        + "  jrModuleInfo.setJrJaxRsModuleInfoBuilder(new JaxRsWebModuleInfoBuilder($1, $2));"
        + "};");
    } else {
      // otherwise Liberty
      // add fields dm, container, jaxRsModuleInfo
      ctClass.addField(CtField.make("private WeakReference dm = null;", ctClass));
      // The build method in this variant takes a container as its middle argument, so a third weak
      // reference keeps it for later rescans.
      ctClass.addField(CtField.make("private WeakReference container = null;", ctClass));
      // The constructor below emits the super(JaxRsModuleType.WEB) call only when the class does
      // not declare getSupportType.
      ctClass.addField(CtField.make("private WeakReference jaxRsModuleInfo = null;", ctClass));

      // Check if it declares getSupportType
      boolean hasGetSupportType = JavassistUtil.hasDeclaredMethod(ctClass, "getSupportType");

      // add constructor with params dm, container, jaxRsModuleInfo
      ctClass.addConstructor(CtNewConstructor.make("private JaxRsWebModuleInfoBuilder(Object dm, Object container, Object jaxRsModuleInfo) {"
        + (hasGetSupportType ? "": "  super(JaxRsModuleType.WEB);")
        + "  this.dm = new WeakReference(dm);"
        + "  this.container = new WeakReference(container);"
        + "  this.jaxRsModuleInfo = new WeakReference(jaxRsModuleInfo);"
        + "}", ctClass));

      // As in the other branch, the copies are taken before build is changed, so each copy has the
      // three parameters of build followed by the two added Sets.
      implementLibertyJrRescanMethod(cp, ctClass, build);
      implementLibertyJrAddNewEndpointsMethod(cp, ctClass, build);

      // assign a builder holding the build arguments to the module info
      build.addLocalVariable("jrModuleInfo", cp.get(JrJaxRsModuleInfo.class.getName()));
      // Here the module info is the third argument, and the attached builder stores all three
      // arguments.
      build.insertBefore("if ($3 instanceof JrJaxRsModuleInfo) {"
        + "  jrModuleInfo = (JrJaxRsModuleInfo)$3;"
        + "  jrModuleInfo.setJrJaxRsModuleInfoBuilder(new JaxRsWebModuleInfoBuilder($1, $2, $3));"
        + "};");
    }
  }

  private void implementLibertyJrRescanMethod(ClassPool cp, CtClass ctClass, CtMethod build) throws CannotCompileException, NotFoundException {
    // The copy keeps the body and parameters of build; the two Sets added next become parameters
    // $4 and $5.
    CtMethod rescan = CtNewMethod.copy(build, "jrRescanClasses", ctClass, null);
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrAppPathClassNames", cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrProviderAndPathClassNames", cp.get(Set.class.getName()));
    // The added parameters are copied into named locals because, inside an expression replacement,
    // $n names the arguments of that expression, not of the method, so the snippets below can only
    // reach the Sets by name.
    rescan.insertBefore("jrAppPathClassNames = $4;"
        + "jrProviderAndPathClassNames = $5;");
    rescan.instrument(new ExprEditor() {
      // Counts HashSet creations in body order, starting at the position of the first added
      // parameter: the first new HashSet becomes the app-path Set (4), the second becomes the
      // provider-and-path Set (5), and at 6 the guard stops matching, so any later HashSet
      // creation stays as it was.
      int hashSetIndex = 4;
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("java.util.HashSet".equals(e.getClassName()) && hashSetIndex < 6) {
          if (hashSetIndex == 4) {
            e.replace("$_ = jrAppPathClassNames;");
          } else if (hashSetIndex == 5) {
            e.replace("$_ = jrProviderAndPathClassNames;");
          }
          hashSetIndex++;
        }
      }
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // An empty iterator makes any loop over servlet infos in the copy run zero times; in this
        // variant the next branch also skips postBuild calls, which the non-Liberty copy keeps.
        if ("getServletInfos".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptyList().iterator();");
        } else if ("registerEndpointInfo".equals(m.getMethodName()) || "addEndpointInfo".equals(m.getMethodName()) || "postBuild".equals(m.getMethodName())) {
          // Suppress endpoint registration on rescan
          m.replace("$_ = null;");
        } else if ("isDebugEnabled".equals(m.getMethodName())) {
          // Disable debug logging
          m.replace("$_ = false;");
        }
      }
    });

    // The copy is added before jrRescan is compiled, because the source of jrRescan calls
    // jrRescanClasses by name.
    ctClass.addMethod(rescan);
    // Each weak reference is read at call time and cast to the matching parameter type of build; a
    // referent that has been collected comes back from get() as null and is passed on as null.
    ctClass.addMethod(CtNewMethod.make("public void jrRescan(Set appPathClassNames, Set providerAndPathClassNames) {"
      + "  jrRescanClasses("
      + "    (com.ibm.ws.runtime.metadata.ModuleMetaData)dm.get(), "
      + "    (com.ibm.wsspi.adaptable.module.Container)container.get(), "
      + "    (JaxRsModuleInfo)jaxRsModuleInfo.get(), "
      + "    appPathClassNames, "
      + "    providerAndPathClassNames "
      + "  );"
      + "}", ctClass));
  }

  private void implementJrRescanMethod(ClassPool cp, CtClass ctClass, CtMethod build) throws CannotCompileException, NotFoundException {
    // Same scheme as the Liberty copy, but build has two parameters here, so the added Sets are $3
    // and $4 and the counter starts at 3.
    CtMethod rescan = CtNewMethod.copy(build, "jrRescanClasses", ctClass, null);
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrAppPathClassNames", cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrProviderAndPathClassNames", cp.get(Set.class.getName()));
    rescan.insertBefore("jrAppPathClassNames = $3;"
        + "jrProviderAndPathClassNames = $4;");
    rescan.instrument(new ExprEditor() {
      // First HashSet maps to $3, second to $4, and at 5 matching stops.
      int hashSetIndex = 3;

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("java.util.HashSet".equals(e.getClassName()) && hashSetIndex < 5) {
          if (hashSetIndex == 3) {
            e.replace("$_ = jrAppPathClassNames;");
          } else if (hashSetIndex == 4) {
            e.replace("$_ = jrProviderAndPathClassNames;");
          }
          hashSetIndex++;
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Unlike the Liberty copy, postBuild calls are left in place here.
        if ("getServletInfos".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptyList().iterator();");
        } else if ("registerEndpointInfo".equals(m.getMethodName()) || "addEndpointInfo".equals(m.getMethodName())) {
          // Suppress endpoint registration on rescan
          m.replace("$_ = null;");
        } else if ("isDebugEnabled".equals(m.getMethodName())) {
          // Disable debug logging
          m.replace("$_ = false;");
        }
      }
    });

    ctClass.addMethod(rescan);
    // Reads both weak references and passes them, followed by the caller's two Sets; a collected
    // referent arrives as null.
    ctClass.addMethod(CtNewMethod.make("public void jrRescan(Set appPathClassNames, Set providerAndPathClassNames) {"
      + "  jrRescanClasses("
      + "    (com.ibm.ws.runtime.deploy.DeployedModule)dm.get(), "
      + "    (JaxRsModuleInfo)jaxRsModuleInfo.get(), "
      + "    appPathClassNames, "
      + "    providerAndPathClassNames "
      + "  );"
      + "}", ctClass));
  }

  private void implementJrAddNewEndpointsMethod(ClassPool cp, CtClass ctClass, CtMethod build) throws CannotCompileException, NotFoundException {
    // A second copy of build; its editor keeps the registration calls but empties other inputs.
    CtMethod rescan = CtNewMethod.copy(build, "jrRescanAdd", ctClass, null);
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrAppPathClassNames", cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrProviderAndPathClassNames", cp.get(Set.class.getName()));
    rescan.insertBefore("jrAppPathClassNames = $3;"
        + "jrProviderAndPathClassNames = $4;");
    rescan.instrument(new ExprEditor() {
      int hashSetIndex = 3;
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("java.util.HashSet".equals(e.getClassName()) && hashSetIndex < 5) {
          if (hashSetIndex == 3) {
            e.replace("$_ = jrAppPathClassNames;");
          } else if (hashSetIndex == 4) {
            e.replace("$_ = jrProviderAndPathClassNames;");
          }
          hashSetIndex++;
        }
      }
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Besides giving no servlet infos, getScannedClasses returns an empty set, and every
        // addAll call in the copy, whatever its receiver, is skipped and reports false, because
        // the replacement never proceeds.
        if ("getServletInfos".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptyList().iterator();");
        } else if ("getScannedClasses".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptySet();");
        } else if ("addAll".equals(m.getMethodName())) {
          m.replace("$_ = false;");
        } else if ("isDebugEnabled".equals(m.getMethodName())) {
          // Disable debug logging
          m.replace("$_ = false;");
        }
      }
    });

    ctClass.addMethod(rescan);
    // Public entry point that runs jrRescanAdd with the saved deployed module and module info,
    // followed by the caller's Sets.
    ctClass.addMethod(CtNewMethod.make("public void jrAddEndpoints(Set appPathClassNames, Set providerAndPathClassNames) {"
        + "  jrRescanAdd("
        + "    (com.ibm.ws.runtime.deploy.DeployedModule)dm.get(), "
        + "    (JaxRsModuleInfo)jaxRsModuleInfo.get(), "
        + "    appPathClassNames, "
        + "    providerAndPathClassNames "
        + "  );"
        + "}", ctClass));
  }

  private void implementLibertyJrAddNewEndpointsMethod(ClassPool cp, CtClass ctClass, CtMethod build) throws CannotCompileException, NotFoundException {
    // Liberty counterpart of jrRescanAdd: the added Sets land at $4 and $5, and the counter runs
    // from 4 up to 6.
    CtMethod rescan = CtNewMethod.copy(build, "jrRescanAdd", ctClass, null);
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrAppPathClassNames", cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrProviderAndPathClassNames", cp.get(Set.class.getName()));
    rescan.insertBefore("jrAppPathClassNames = $4;"
        + "jrProviderAndPathClassNames = $5;");
    rescan.instrument(new ExprEditor() {
      int hashSetIndex = 4;
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("java.util.HashSet".equals(e.getClassName()) && hashSetIndex < 6) {
          if (hashSetIndex == 4) {
            e.replace("$_ = jrAppPathClassNames;");
          } else if (hashSetIndex == 5) {
            e.replace("$_ = jrProviderAndPathClassNames;");
          }
          hashSetIndex++;
        }
      }
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Same call rewrites as the non-Liberty add copy: no servlet infos, no scanned classes,
        // and addAll skipped.
        if ("getServletInfos".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptyList().iterator();");
        } else if ("getScannedClasses".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptySet();");
        } else if ("addAll".equals(m.getMethodName())) {
          m.replace("$_ = false;");
        } else if ("isDebugEnabled".equals(m.getMethodName())) {
          // Disable debug logging
          m.replace("$_ = false;");
        }
      }
    });

    // Added before jrAddEndpoints so that its call to jrRescanAdd resolves when it is compiled.
    ctClass.addMethod(rescan);

    // Passes the module metadata, the container and the module info from the weak references, in
    // the order build takes them, then the two caller Sets.
    ctClass.addMethod(CtNewMethod.make("public void jrAddEndpoints(Set appPathClassNames, Set providerAndPathClassNames) {"
      + "  jrRescanAdd("
      + "    (com.ibm.ws.runtime.metadata.ModuleMetaData)dm.get(), "
      + "    (com.ibm.wsspi.adaptable.module.Container)container.get(), "
      + "    (JaxRsModuleInfo)jaxRsModuleInfo.get(), "
      + "    appPathClassNames, "
      + "    providerAndPathClassNames "
      + "  );"
      + "}", ctClass));
  }
}
