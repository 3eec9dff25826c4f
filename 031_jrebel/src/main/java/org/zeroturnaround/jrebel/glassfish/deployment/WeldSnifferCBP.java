/*
 * Adds logging to the loaded class's handles method and, when declared, to isArchiveCDIEnabled.
 * Code added after each method logs its arguments and return value. Inside isArchiveCDIEnabled,
 * calls to getEntry, isImplicitBeanArchive and getBeanDiscoveryMode are wrapped to log what each
 * returned. Catch clauses with a declared type log the exception they catch.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.Handler;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WeldSnifferCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Unlike isArchiveCDIEnabled below, handles is not checked first, so Javassist's
    // getDeclaredMethod throws NotFoundException if it is absent. That exception leaves process
    // through its throws clause.
    ctClass.getDeclaredMethod("handles").insertAfter("" +
        "LoggerFactory.getLogger(\"GFFF\").info(\"WeldSniffer.handles for \" + $1 + \" returned \" + $_);"
    );

    if (JavassistUtil.hasDeclaredMethod(ctClass, "isArchiveCDIEnabled")) {
      CtMethod cdiEnabledMeth = ctClass.getDeclaredMethod("isArchiveCDIEnabled");
      // $2.getURI() only compiles if the method's second parameter type has a getURI method; $_ is
      // the value being returned.
      cdiEnabledMeth.insertAfter("LoggerFactory.getLogger(\"GFFF\").info(\"WeldSniffer.isArchiveCDIEnabled for \" + $1 + \", \" + $2.getURI() + \", \" + $3 + \" returned \" + $_);");
      cdiEnabledMeth.instrument(new ExprEditor() {
        // One counter per editor, shared by all edit calls on this method. It numbers the
        // isImplicitBeanArchive call sites in the order they are visited.
        int occurrence = 0;

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getEntry".equals(m.getMethodName())) {
            m.replace("" +
                "{" +
                "  $_ = $proceed($$);" +
                "  LoggerFactory.getLogger(\"GFFF\").info(\"WeldSniffer.isArchiveCDIEnabled: getEntry(\" + $1 + \") returned \" + $_);" +
                "}"
            );
          } else if ("isImplicitBeanArchive".equals(m.getMethodName())) {
            // The increment comes before replace, and the number is joined into the source text
            // now. The first call site therefore always logs 1 and the second logs 2.
            occurrence++;
            m.replace("" +
                "{" +
                "  $_ = $proceed($$);" +
                "  LoggerFactory.getLogger(\"GFFF\").info(\"WeldSniffer.isArchiveCDIEnabled: isImplicitBeanArchive " + occurrence + " returned \" + $_);" +
                "}"
            );
          } else if ("getBeanDiscoveryMode".equals(m.getMethodName())) {
            m.replace("" +
                "{" +
                "  $_ = $proceed($$);" +
                "  LoggerFactory.getLogger(\"GFFF\").info(\"WeldSniffer.isArchiveCDIEnabled: getBeanDiscoveryMode returned \" + $_);" +
                "}"
            );
          }
        }

        @Override
        public void edit(Handler h) throws CannotCompileException {
          try {
            // Javassist gives a null type for finally-style catch-all handlers, so only typed
            // catch clauses get a log line. There, $1 is the caught exception.
            if (h.getType() != null) {
              h.insertBefore("LoggerFactory.getLogger(\"GFFF\").info(\"WeldSniffer.isArchiveCDIEnabled: Exception \" + $1, $1);");
            }
          } catch (NotFoundException e) {
            // handler type cannot be resolved, leave it uninstrumented
          }
        }
      });
    }
  }
}
