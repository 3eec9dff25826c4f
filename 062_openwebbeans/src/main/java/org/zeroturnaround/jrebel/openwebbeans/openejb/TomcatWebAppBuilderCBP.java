/*
 * Instruments a web app builder so that OpenEjbReloader learns what each application start
 * creates. afterStart is bracketed by enterReloader and exitReloader for the application id.
 * Inside startInternal, the calls to buildInjections and initEjbs are wrapped to register the
 * injections, web app info, standard context and app context they use.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TomcatWebAppBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod afterStart = ctClass.getDeclaredMethod("afterStart");
    afterStart.insertBefore(OpenEjbReloader.class.getName() + ".enterReloader(getContextInfo($1).appInfo.appId);");
    // The true flag makes this code a finally block, so exitReloader and clearFinders run even
    // when afterStart throws, which keeps every enterReloader paired with an exitReloader.
    afterStart.insertAfter("" +
      OpenEjbReloader.class.getName() + ".exitReloader();" +
      OpenEjbReloader.class.getName() + ".clearFinders(getContextInfo($1).appInfo);"
      , true);
    CtMethod startInternal = ctClass.getDeclaredMethod("startInternal");
    startInternal.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall  m) throws CannotCompileException {
        // The inserted source refers to the startInternal locals contextInfo, webAppInfo,
        // injections and standardContext. The initial injections are registered before the call
        // and the standard context after it.
        if ("buildInjections".equals(m.getMethodName())) {
          m.replace(OpenEjbReloader.class.getName() + ".registerWebInitialInjections(contextInfo.appInfo, webAppInfo, injections);" +
            "$_ = $proceed($$);" +
            OpenEjbReloader.class.getName() + ".registerStandardContext(contextInfo.appInfo, webAppInfo, this, standardContext);"
          );
        } else if ("initEjbs".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" +
            OpenEjbReloader.class.getName() + ".registerWeb(contextInfo.appInfo, webAppInfo, this.assembler, appContext);"
          );
        }
      }
    });

  }

}
