/*
 * Rewrites a JAX-RS web module info builder class so that its build step can be replayed later for
 * given sets of class names. process picks one of two paths by the parameter count of the declared
 * build method. Each path adds weak-reference fields and a private constructor that holds build's
 * arguments. It then makes two stripped copies of build, jrRescanClasses and jrRescanAdd, plus
 * public wrappers jrRescan and jrAddEndpoints that feed the copies the stored arguments. Last,
 * build is prefixed with a hook that attaches such an argument-holding instance to the module info
 * argument when that argument implements JrJaxRsModuleInfo.
 */
package org.zeroturnaround.jrebel.websphere.cbp;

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

public class JaxRsWebModuleInfoBuilderCBP
    extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Adds JAX-RS rescan hooks. A two-argument build method gets the
   * traditional variant, any other build method the Liberty variant.
   */
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception {

    // The imported packages let the compiled source snippets below use short names such as
    // WeakReference, Set, Collections and the JAX-RS metadata types.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.internal");
    cp.importPackage("com.ibm.ws.jaxrs20.server.component");
    cp.importPackage("com.ibm.ws.jaxrs20.metadata.builder");
    cp.importPackage("com.ibm.ws.jaxrs20.metadata");
    cp.importPackage("org.zeroturnaround.javarebel.was.jaxrs");
    
    ctClass.addInterface(cp.get(JrJaxRsModuleInfoBuilder.class.getName()));

    ctClass.addField(CtField.make("private static final Logger jrLogger = "
        + "LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // getDeclaredMethod throws NotFoundException when no build method exists; with overloads it
    // returns one of them, and the branch below depends only on that method's parameter count.
    CtMethod build = ctClass.getDeclaredMethod("build");

    // Two parameters means build(dm, jaxRsModuleInfo); the other branch assumes three, (dm,
    // container, jaxRsModuleInfo), as its $1 to $3 references show.
    if (build.getParameterTypes().length == 2) {
      // The referents are read back only in the jrRescan and jrAddEndpoints wrappers, and weak
      // references do not keep the module objects alive on their own.
      ctClass.addField(CtField.make("private WeakReference dm = null;", ctClass));
      ctClass.
          addField(CtField.make("private WeakReference jaxRsModuleInfo = null;", ctClass));
      /*
       * The constructor below is invoked from the instrumented build method
       */
      ctClass.addConstructor(CtNewConstructor.make(
          "private JaxRsWebModuleInfoBuilder(Object dm, Object jaxRsModuleInfo) { "
          + " super(JaxRsModuleType.WEB);"
          + " this.dm = new WeakReference(dm); "
          + " this.jaxRsModuleInfo = new WeakReference(jaxRsModuleInfo);"
          + "}", ctClass));

      // The copies are taken before the insertBefore below, so jrRescanClasses and jrRescanAdd do
      // not contain the hook, and replaying them creates no further builder instances.
      implementJrRescanMethod(cp, ctClass, build);
      implementJrAddNewEndpointsMethod(cp, ctClass, build);

      // The local is given a declared type so the hook's cast and call compile; it is assigned
      // only when $2 is a JrJaxRsModuleInfo.
      build.addLocalVariable("jrModuleInfo", cp.get(JrJaxRsModuleInfo.class.getName()));
      // When the module info passed to build implements JrJaxRsModuleInfo, a separate builder
      // instance holding both build arguments is handed to it before build's own body runs.
      build.insertBefore("if ($2 instanceof JrJaxRsModuleInfo) {"
          + " jrModuleInfo = (JrJaxRsModuleInfo)$2;"
          + " jrModuleInfo.setJrJaxRsModuleInfoBuilder(new JaxRsWebModuleInfoBuilder($1, $2));"
          + "};");
    } else {
      ctClass.addField(CtField.make("private WeakReference dm = null;", ctClass));
      ctClass.addField(CtField.make("private WeakReference container = null;", ctClass));
      ctClass.
          addField(CtField.make("private WeakReference jaxRsModuleInfo = null;", ctClass));
      // When the class declares getSupportType, the constructor omits super(JaxRsModuleType.WEB)
      // and so implicitly calls the superclass no-argument constructor.
      boolean hasGetSupportType = JavassistUtil.hasDeclaredMethod(ctClass, "getSupportType");
      /*
       * The constructor below is invoked from the instrumented build method
       */
      ctClass.addConstructor(CtNewConstructor.make(
          "private JaxRsWebModuleInfoBuilder(Object dm, Object container, Object jaxRsModuleInfo) {"
          + (hasGetSupportType ? "" : " super(JaxRsModuleType.WEB);")
          + " this.dm = new WeakReference(dm);"
          + " this.container = new WeakReference(container);"
          + " this.jaxRsModuleInfo = new WeakReference(jaxRsModuleInfo);"
          + "}", ctClass));

      // Same order as the two-argument branch: both copies are made before the hook is inserted.
      implementLibertyJrRescanMethod(cp, ctClass, build);
      implementLibertyJrAddNewEndpointsMethod(cp, ctClass, build);

      build.addLocalVariable("jrModuleInfo", cp.get(JrJaxRsModuleInfo.class.getName()));
      // Here $1, $2 and $3 are dm, container and module info, so the type check is on $3.
      build.insertBefore("if ($3 instanceof JrJaxRsModuleInfo) {"
          + " jrModuleInfo = (JrJaxRsModuleInfo)$3;"
          + " jrModuleInfo.setJrJaxRsModuleInfoBuilder(new JaxRsWebModuleInfoBuilder($1, $2, $3));"
          + "};");
    }
  }

  /**
   * Implement hook to rescan Jax-Rs endpoints for the Liberty variant of build.
   */
  private void implementLibertyJrRescanMethod(ClassPool cp,
                                          CtClass ctClass, CtMethod build)
      throws CannotCompileException, NotFoundException {
    // The copy keeps build's three parameters and appends two Sets as $4 and $5. They are stored
    // in locals because inside the expression replacements below, $n refers to the replaced
    // expression's own arguments.
    CtMethod rescan = CtNewMethod.copy(build, "jrRescanClasses", ctClass, null);
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrAppPathClassNames", cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrProviderAndPathClassNames", cp.get(Set.class.getName()));

    rescan.insertBefore("jrAppPathClassNames = $4;"
        + "jrProviderAndPathClassNames = $5;");

    // These edits change only the copy; build itself is untouched by them.
    rescan.instrument(new ExprEditor() {
      // the first two HashSets created are replaced by the given sets
      int hashSetIndex = 4;

      // hashSetIndex counts HashSet creations from 4 to match the parameter slots. The first new
      // HashSet becomes jrAppPathClassNames (index 4 to 5), the second becomes
      // jrProviderAndPathClassNames (5 to 6), and from the third on, index < 6 fails, so later
      // HashSets are built normally.
      public void edit(NewExpr e) throws CannotCompileException {
        if ("java.util.HashSet".equals(e.getClassName())
            && hashSetIndex < 6) {
          if (hashSetIndex == 4) {
            e.replace("$_ = jrAppPathClassNames;");
          } else if (hashSetIndex == 5) {
            e.replace("$_ = jrProviderAndPathClassNames;");
          }
          hashSetIndex++;
        }
      }

      // An empty getServletInfos iterator skips whatever build does per servlet. The
      // registerEndpointInfo, addEndpointInfo and postBuild calls are dropped via $_ = null, and
      // isDebugEnabled reads false, so debug branches never run in the copy.
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getServletInfos".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptyList().iterator();");
        } else if ("registerEndpointInfo".equals(m.getMethodName())
                   || "addEndpointInfo".equals(m.getMethodName())
                   || "postBuild".equals(m.getMethodName())) {
          m.replace("$_ = null;");
        } else if ("isDebugEnabled".equals(m.getMethodName())) {
          m.replace("$_ = false;");
        }
      }
    });

    ctClass.addMethod(rescan);
    // The weak references are dereferenced at call time; if a referent has been collected, get()
    // returns null, and that null is what the copied build receives.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrRescan(Set appPathClassNames, Set providerAndPathClassNames) { "
        + " jrRescanClasses("
        + "   (com.ibm.ws.runtime.metadata.ModuleMetaData)dm.get(), "
        + "    (com.ibm.wsspi.adaptable.module.Container)container.get(), "
        + "    (JaxRsModuleInfo)jaxRsModuleInfo.get(), "
        + "    appPathClassNames, "
        + "    providerAndPathClassNames );"
        + "}", ctClass));
  }

  /**
   * Implement Jax-Rs rescan method for the two-argument variant of build.
   */
  private void implementJrRescanMethod(ClassPool cp,
                                          CtClass ctClass, CtMethod build)
      throws CannotCompileException, NotFoundException {
    // Same scheme as the Liberty copy with one fewer original parameter: the appended Sets are $3
    // and $4.
    CtMethod rescan = CtNewMethod.copy(build, "jrRescanClasses", ctClass, null);
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrAppPathClassNames", cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrProviderAndPathClassNames", cp.get(Set.class.getName()));

    rescan.insertBefore("jrAppPathClassNames = $3;"
        + "jrProviderAndPathClassNames = $4;");

    rescan.instrument(new ExprEditor() {
      // the first two HashSets created are replaced by the given sets
      int hashSetIndex = 3;

      // Counting starts at 3 here, so the first two HashSets map to $3 and $4, and the third is
      // left alone once the index reaches 5.
      public void edit(NewExpr e) throws CannotCompileException {
        if ("java.util.HashSet".equals(e.getClassName())
            && hashSetIndex < 5) {
          if (hashSetIndex == 3) {
            e.replace("$_ = jrAppPathClassNames;");
          } else if (hashSetIndex == 4) {
            e.replace("$_ = jrProviderAndPathClassNames;");
          }
          hashSetIndex++;
        }
      }

      // Unlike the Liberty copy, postBuild calls are kept here.
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getServletInfos".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptyList().iterator();");
        } else if ("registerEndpointInfo".equals(m.getMethodName())
                   || "addEndpointInfo".equals(m.getMethodName())) {
          m.replace("$_ = null;");
        } else if ("isDebugEnabled".equals(m.getMethodName())) {
          m.replace("$_ = false;");
        }
      }
    });

    ctClass.addMethod(rescan);
    // dm is cast to DeployedModule, and no container is passed because this build takes only two
    // arguments.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrRescan(Set appPathClassNames, Set providerAndPathClassNames) { "
        + " jrRescanClasses((com.ibm.ws.runtime.deploy.DeployedModule)dm.get(), "
        + "(JaxRsModuleInfo)jaxRsModuleInfo.get(), appPathClassNames, providerAndPathClassNames);"
        + "}", ctClass));
  }

  /**
   * Implement method hooking Jax-Rs add endpoint for the two-argument variant of build.
   */
  private void implementJrAddNewEndpointsMethod(ClassPool cp, CtClass ctClass, CtMethod build)
      throws CannotCompileException, NotFoundException {
    
    // jrRescanAdd is a second copy of build with the same appended Set parameters; it differs from
    // jrRescanClasses only in which calls are suppressed.
    CtMethod rescan = CtNewMethod.copy(build, "jrRescanAdd", ctClass, null);
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrAppPathClassNames", cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrProviderAndPathClassNames", cp.get(Set.class.getName()));

    rescan.insertBefore("jrAppPathClassNames = $3;"
        + "jrProviderAndPathClassNames = $4;");

    rescan.instrument(new ExprEditor() {
      // the first two HashSets created are replaced by the given sets
      int hashSetIndex = 3;

      public void edit(NewExpr e) throws CannotCompileException {
        if ("java.util.HashSet".equals(e.getClassName())
            && hashSetIndex < 5) {
          if (hashSetIndex == 3) {
            e.replace("$_ = jrAppPathClassNames;");
          } else if (hashSetIndex == 4) {
            e.replace("$_ = jrProviderAndPathClassNames;");
          }
          hashSetIndex++;
        }
      }

      // Here registerEndpointInfo and addEndpointInfo are kept. getScannedClasses yields an empty
      // set, and every addAll call in the copy, on any receiver, is skipped and reports false.
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getServletInfos".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptyList().iterator();");
        } else if ("getScannedClasses".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptySet();");
        } else if ("addAll".equals(m.getMethodName())) {
          m.replace("$_ = false;");
        } else if ("isDebugEnabled".equals(m.getMethodName())) {
          m.replace("$_ = false;");
        }
      }
    });

    ctClass.addMethod(rescan);
    // Forwards the weakly held arguments to jrRescanAdd, with the same null-on-collection
    // behaviour as jrRescan.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrAddEndpoints(Set appPathClassNames, Set providerAndPathClassNames) { "
        + " jrRescanAdd((com.ibm.ws.runtime.deploy.DeployedModule)dm.get(), "
        + "(JaxRsModuleInfo)jaxRsModuleInfo.get(), appPathClassNames, providerAndPathClassNames);"
        + "}", ctClass));
  }
  
  /**
   * Implement method hooking Jax-Rs add endpoint for the Liberty variant of build.
   */
  private void implementLibertyJrAddNewEndpointsMethod(ClassPool cp,
                                                       CtClass ctClass, CtMethod build)
      throws CannotCompileException, NotFoundException {
    // Liberty counterpart of jrRescanAdd, so the appended Sets are $4 and $5.
    CtMethod rescan = CtNewMethod.copy(build, "jrRescanAdd", ctClass, null);
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addParameter(cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrAppPathClassNames", cp.get(Set.class.getName()));
    rescan.addLocalVariable("jrProviderAndPathClassNames", cp.get(Set.class.getName()));

    rescan.insertBefore("jrAppPathClassNames = $4;"
        + "jrProviderAndPathClassNames = $5;");

    rescan.instrument(new ExprEditor() {
      // the first two HashSets created are replaced by the given sets
      int hashSetIndex = 4;

      public void edit(NewExpr e) throws CannotCompileException {
        if ("java.util.HashSet".equals(e.getClassName())
            && hashSetIndex < 6) {
          if (hashSetIndex == 4) {
            e.replace("$_ = jrAppPathClassNames;");
          } else if (hashSetIndex == 5) {
            e.replace("$_ = jrProviderAndPathClassNames;");
          }
          hashSetIndex++;
        }
      }

      // Same suppression as the two-argument jrRescanAdd: empty servlet infos and scanned classes,
      // addAll as a no-op, and debug off.
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getServletInfos".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptyList().iterator();");
        } else if ("getScannedClasses".equals(m.getMethodName())) {
          m.replace("$_ = Collections.emptySet();");
        } else if ("addAll".equals(m.getMethodName())) {
          m.replace("$_ = false;");
        } else if ("isDebugEnabled".equals(m.getMethodName())) {
          m.replace("$_ = false;");
        }
      }
    });

    ctClass.addMethod(rescan);
    // Passes ModuleMetaData, Container and module info, in build's order, ahead of the two Sets.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrAddEndpoints(Set appPathClassNames, Set providerAndPathClassNames) { "
        + " jrRescanAdd("
        + "   (com.ibm.ws.runtime.metadata.ModuleMetaData)dm.get(), "
        + "    (com.ibm.wsspi.adaptable.module.Container)container.get(), "
        + "    (JaxRsModuleInfo)jaxRsModuleInfo.get(), "
        + "    appPathClassNames, "
        + "    providerAndPathClassNames );"
        + "}", ctClass));
  }

}
