/*
 * Rewrites AbstractEJBRuntime and adds members to two related server types. It makes uninstall
 * protected, adds a public MMDTable map, and removes writes to ivInitData inside startModule.
 * Inside createReferenceContext, it follows each nested createReferenceContext call with code that
 * re-adds configuration providers saved on the bean metadata. The package imports and
 * prepareDependencies must come before the method edits, because the injected source uses short
 * type names and the added members.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere855.Websphere855Plugin;

public class AbstractEJBRuntimeCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool ctPool, ClassLoader cl, CtClass ctAbstractEJBRuntime) throws Exception {
    // Lets the injected source use short names such as ReferenceContext, Iterator and
    // LoggerFactory; these imports must come before any source is compiled.
    ctPool.importPackage("com.ibm.ejs.container");
    ctPool.importPackage("com.ibm.wsspi.injectionengine");
    ctPool.importPackage("com.ibm.ws.ejbcontainer.runtime");
    ctPool.importPackage("java.util");
    ctPool.importPackage("org.zeroturnaround.javarebel");

    // Must run before reconstructOriginalNameSpaceConfig, whose injected code refers to
    // bmd._jrOldReferenceContext and jrGetComponentNameSpaceConfigurationProviders.
    prepareDependencies(ctPool);

    // Make uninstall protected
    ctAbstractEJBRuntime.getDeclaredMethod("uninstall")
        .setModifiers(Modifier.PROTECTED);

    // Each runtime instance gets its own map.
    ctAbstractEJBRuntime.addField(CtField.make("public java.util.HashMap MMDTable = new java.util.HashMap();", ctAbstractEJBRuntime));

    prepareStartModuleMethod(ctAbstractEJBRuntime);

    reconstructOriginalNameSpaceConfig(ctAbstractEJBRuntime);
  }

  private void reconstructOriginalNameSpaceConfig(CtClass ctAbstractEJBRuntime) throws CannotCompileException, NotFoundException {
    ctAbstractEJBRuntime
        .getDeclaredMethod("createReferenceContext")
        .instrument(new ExprEditor() {
          @Override
          public void edit(final MethodCall m) throws CannotCompileException {
            // Only calls named createReferenceContext are replaced. The injected code reads a
            // variable named bmd, so that name must resolve where the call sits.
            if ("createReferenceContext".equals(m.getMethodName())) {
              // $_ holds the created context. Saved providers that are not
              // ComponentNameSpaceConfigurationProviderImpl instances are added back. The field is
              // then cleared, so a saved context is restored only once.
              m.replace("$_ = $proceed($$);"
                  + "if (bmd._jrOldReferenceContext != null) {"
                  + "  LoggerFactory.getLogger(\""
                  + Websphere855Plugin.PRODUCT_PREFIX
                  + "\").trace(\"Adding back ComponentNameSpaceConfigurationProvider: {}\", bmd._jrOldReferenceContext.jrGetComponentNameSpaceConfigurationProviders());"
                  + "  for (Iterator it = bmd._jrOldReferenceContext.jrGetComponentNameSpaceConfigurationProviders().iterator(); it.hasNext(); ) {"
                  + "    ComponentNameSpaceConfigurationProvider provider = (ComponentNameSpaceConfigurationProvider) it.next();"
                  + "    if (!(provider instanceof ComponentNameSpaceConfigurationProviderImpl)) $_.add(provider);"
                  + "  }"
                  + "  bmd._jrOldReferenceContext = null;"
                  + "}");
            }
          }
        });
  }

  private void prepareDependencies(ClassPool ctPool) throws NotFoundException, CannotCompileException {
    CtClass bmd = ctPool.get("com.ibm.ejs.container.BeanMetaData");
    // The field is added to the pooled BeanMetaData class, which the compiler then sees when it
    // builds the createReferenceContext edit.
    bmd.addField(CtField.make("public ReferenceContext _jrOldReferenceContext;", bmd));

    CtClass referenceContext = ctPool.get("com.ibm.wsspi.injectionengine.ReferenceContext");
    // Declared without a body; the injected code calls it on the saved context.
    referenceContext.addMethod(CtNewMethod.make("public List jrGetComponentNameSpaceConfigurationProviders();", referenceContext));
  }

  private void prepareStartModuleMethod(CtClass ctAbstractEJBRuntime) throws Exception {
    ctAbstractEJBRuntime.getDeclaredMethod("startModule").instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // Drop writes to ivInitData
        if (f.isWriter() && "ivInitData".equals(f.getFieldName())) {
          // An empty replacement drops the assignment, so ivInitData keeps whatever value it
          // already had.
          f.replace("");
        }
      }
    });
  }

}
