/*
 * Rewrites ForkedGrailsProcess in three ways. The command-building code sees reloadingAgent as
 * null. Its JVM arguments are passed through GrailsForkUtil.processForkArguments together with the
 * real reloadingAgent value. createClassLoader builds a FilteringGroovyClassLoader instead of a
 * GroovyClassLoader. When buildProcessCommand exists it is wrapped; otherwise the command(...)
 * calls inside fork are rewritten.
 */
package org.zeroturnaround.jrebel.grails2.cli.cbp;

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
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.cli.classloader.FilteringGroovyClassLoader;
import org.zeroturnaround.jrebel.grails2.cli.util.GrailsForkUtil;

/**
 * Replaces reloadingAgent with null and adds new command line parameter to fork instead of it
 */
public class ForkedGrailsProcessCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the Logger, LoggerFactory and List simple names in the added field source
    // compile.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    ctClass.addField(CtField.make("private Logger log = LoggerFactory.getLogger(\"Grails-CLI\");", ctClass));
    ctClass.addField(CtField.make("private List _list = null;", ctClass));

    try {
      // A missing buildProcessCommand raises NotFoundException, which selects the fork-based path
      // below.
      CtMethod method = ctClass.getDeclaredMethod("buildProcessCommand");
      // The field reads are nulled first, so the reloadingAgent reads that the argument processing
      // compiles in afterwards keep the real value. In the reverse order those reads would also
      // become null.
      interceptAgentField(method);
      processJvmArguments23(ctClass, method);
    } catch (NotFoundException e) {
      CtMethod method = ctClass.getDeclaredMethod("fork");
      interceptAgentField(method);
      processJvmArguments22(method);
    }

    ctClass.getDeclaredMethod("createClassLoader").instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("groovy.lang.GroovyClassLoader".equals(e.getClassName())) {
          e.replace("{  $_ = new " + FilteringGroovyClassLoader.class.getName() + "($$);}");
        }
      }
    });
  }

  void processJvmArguments23(CtClass ctClass, CtMethod method) throws CannotCompileException {
    // The copy keeps the original body, already carrying the nulled reads, under
    // __buildProcessCommand. The new body calls it with $$ and hands its result to
    // processForkArguments.
    ctClass.addMethod(CtNewMethod.copy(method, "__buildProcessCommand", ctClass, null));
    method.setBody("{  return " + GrailsForkUtil.class.getName()
        + ".processForkArguments(__buildProcessCommand($$), reloadingAgent);}");
  }

  /**
   * Intercepts calls to command(...) to inject additional arguments.
   */
  void processJvmArguments22(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("command".equals(m.getMethodName())) {
          // $1, the first argument of command(...), is replaced by the processed value before
          // $proceed runs the original call with it.
          m.replace("{  $1 = " + GrailsForkUtil.class.getName() + ".processForkArguments($1, reloadingAgent);  $_ = $proceed($1);}");
        }
      }
    });
  }

  void interceptAgentField(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {

      public void edit(FieldAccess f) throws CannotCompileException {
        if ("reloadingAgent".equals(f.getFieldName())) {
          f.replace("{  $_ = null; }");
        }
      }
    });
  }
}
