/*
 * Rewrites GrailsProjectWatcher in three ways. isReloadingAgentPresent always returns true. run
 * first marks the server as initialized and then runs the original body, kept as __run, only when
 * GrailsForkUtil.isProjectWatcherOkToRun allows it. register(...) calls in its constructors are
 * dropped. A missing method or an existing __run ends processing silently, keeping whatever steps
 * were already applied.
 */
package org.zeroturnaround.jrebel.grails2.cli.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.cli.util.GrailsForkUtil;
import org.zeroturnaround.jrebel.grails2.cli.util.GrailsInitRequestListener;

// Makes GrailsProjectWatcher.isReloadingAgentPresent return true and guards run()
public class GrailsProjectWatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.codehaus.groovy.grails.compiler");

    try {
      // The steps run in order. If isReloadingAgentPresent is missing, nothing changes. A class
      // that already has __run fails at addMethod after this body is set but before run is wrapped
      // again.
      ctClass.getDeclaredMethod("isReloadingAgentPresent").setBody("{ return true; }");

      final CtMethod run = ctClass.getDeclaredMethod("run");
      ctClass.addMethod(CtNewMethod.copy(run, "__run", ctClass, null));
      // The flag is set to true even when the check fails and __run is skipped.
      run.setBody("{" + GrailsInitRequestListener.class.getName() + ".setIsServerInitialized(true);   if (" + GrailsForkUtil.class.getName() + ".isProjectWatcherOkToRun()) {    __run();  }}");

      // Suppress register(...) calls made from the constructors
      CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      for (int i = 0; i < constructors.length; i++) {
        final CtConstructor constructor = constructors[i];
        constructor.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall methodCall) throws CannotCompileException {
            if ("register".equals(methodCall.getMethodName())) {
              // Each register call is removed, and $_ = null gives a null result where the call
              // returned a value.
              methodCall.replace("{ $_ = null; }");
            }
          }
        });
      }
    } catch (NotFoundException e) {
    } catch (DuplicateMemberException e) {
    }
  }

}
