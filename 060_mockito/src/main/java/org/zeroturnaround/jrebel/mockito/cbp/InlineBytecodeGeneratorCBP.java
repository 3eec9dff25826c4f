/*
 * Rewrites Mockito's inline bytecode generator so that a transform call with a null third argument
 * can be matched to an earlier mock and redefined from the newly supplied bytes. Code inserted at
 * the start of transform stores the loader, name and bytes in added locals. The replaced redefine
 * call then builds a Byte Buddy type description from those bytes, and the replaced visit calls
 * hand that description to the patched visitor wrapper. Writes to lastException log a warning when
 * this reload path was taken. The locals are the shared state, so the prologue must run before any
 * rewritten call.
 */
package org.zeroturnaround.jrebel.mockito.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.mockito.JrParameterWritingVisitorWrapper;
import org.zeroturnaround.jrebel.mockito.MockHelperUtil;
import org.zeroturnaround.jrebel.mockito.MockitoPlugin;

public class InlineBytecodeGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Short names in the injected source, such as ClassFileLocator, TypePool, Logger and MiscUtil,
    // resolve through these imports.
    cp.importPackage("net.bytebuddy.dynamic");
    cp.importPackage("net.bytebuddy.pool");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // A static logger named by the plugin prefix serves the info and warn calls injected below.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"" + MockitoPlugin.PRODUCT_PREFIX + "\");", ctClass));

    CtMethod transform = ctClass.getDeclaredMethod("transform");

    // Added locals carry values from the prologue into the redefine, visit and lastException code,
    // which runs later in the same method.
    transform.addLocalVariable("jrClassLoader", cp.get(ClassLoader.class.getName()));
    transform.addLocalVariable("jrClassName", cp.get(String.class.getName()));
    transform.addLocalVariable("jrBuffer", cp.get(byte[].class.getName()));
    // flatMocked is passed only if the class declares it, otherwise an empty list. A name like
    // "com/x/Foo$$Gen" resolves to a mocked com.x.Foo, which is assigned into the third argument
    // while jrBuffer keeps the fifth.
    transform.addLocalVariable("jrTypeDescription", cp.get("net.bytebuddy.description.type.TypeDescription"));

    // on reload the class being redefined is unknown to mockito; look up the originally mocked class and keep the new bytes
    String transformCode = "jrClassLoader = $1;" +
        "jrClassName = $2;" +
        "jrBuffer = null;" +
        "jrTypeDescription = null;" +
        "if ($3 == null) {" +
        "  $3 = " + MockHelperUtil.class.getName() + ".findOriginallyMockedClass($1, $2, mocked, " + (JavassistUtil.hasDeclaredField(ctClass, "flatMocked") ? "flatMocked" : "java.util.Collections.EMPTY_LIST") + ");" +
        "  if ($3 != null) {" +
        "    jrLogger.info(\"Apply mocks on class reload for {} based on {}\", $2, MiscUtil.identityToString($3));" +
        "    jrBuffer = $5;" +
        "  }" +
        "}";
    // The locals are reset on every call, so jrBuffer stays null and the original calls run
    // unchanged unless a mocked class was found.
    transform.insertBefore(transformCode);

    transform.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The compound locator reads the reloaded class from jrBuffer first and falls back to the
        // class loader for any other type.
        if ("redefine".equals(m.getMethodName())) {
          String redefineCode = "if (jrBuffer != null) {" +
              "  ClassFileLocator simpleClassLocator = new ClassFileLocator$Compound(new ClassFileLocator [] {" +
              "     ClassFileLocator.Simple.of(jrClassName.replace('/', '.'), jrBuffer)," +
              "     ClassFileLocator.ForClassLoader.of(jrClassLoader)" +
              "});" +
              "  jrTypeDescription = TypePool.Default.of(simpleClassLocator).describe(jrClassName.replace('/', '.')).resolve();" +
              "  $_ = $0.redefine(jrTypeDescription, simpleClassLocator);" +
              "} else {" +
              "  $_ = $proceed($$);" +
              "}";
          m.replace(redefineCode);
        } else if ("visit".equals(m.getMethodName())) {
          // The original visit still runs, and only a wrapper carrying the added interface
          // receives the description.
          String visitCode = "$_ = $proceed($$);" +
              "if (jrTypeDescription != null && $1 instanceof " + JrParameterWritingVisitorWrapper.class.getName() + ") {" +
              "  ((" + JrParameterWritingVisitorWrapper.class.getName() + ") $1).setJrTypeDescription(jrTypeDescription);" +
              "}";
          m.replace(visitCode);
        }
      }

      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // Only writes to lastException are wrapped, and the warning passes the assigned value as
        // its last argument.
        if ("lastException".equals(f.getFieldName()) && f.isWriter()) {
          String lastExceptionCode = "$_ = $proceed($$);" +
              "if (jrBuffer != null) {" +
              "  jrLogger.warn(\"Mock on reload for {} failed\", jrClassName, $1);" +
              "}";
          f.replace(lastExceptionCode);
        }
      }
    });
  }

}
