/*
 * Adds logging to three methods of the loaded class, each only if it is declared there. Inside
 * each method, calls with a given name are replaced so that the original call still runs and
 * anything involving beans.xml is also logged with a new Exception. That Exception records where
 * the call came from. Together the three hooks record entries being flushed as stale, removed, and
 * read back.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StaleFileManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // JavassistUtil.getDeclaredMethod can return null here, so a class lacking the method is left
    // unchanged rather than failing.
    CtMethod flushMeth = JavassistUtil.getDeclaredMethod(ctClass, "flush");
    if (flushMeth != null) {
      flushMeth.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Every println call inside flush is rewritten. The message is checked before
          // $proceed($$) runs the original print with the same arguments.
          if ("println".equals(m.getMethodName())) {
            m.replace("" +
                "{" +
                "  if ($1.contains(\"beans.xml\")) {" +
                "    LoggerFactory.getLogger(\"GFFF\").info(\"Flushing as stale \" + $1, new Exception());" +
                "  }" +
                "  $_ = $proceed($$);" +
                "}"
            );
          }
        }
      });
    }

    CtMethod updateStaleEntry = JavassistUtil.getDeclaredMethod(ctClass, "updateStaleEntry");
    if (updateStaleEntry != null) {
      updateStaleEntry.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // $_ holds remove's boolean result, so the log line appears only when an entry was
          // actually removed. $1 is cast to String before contains is called on it.
          if ("remove".equals(m.getMethodName())) {
            m.replace("" +
                "{" +
                "  $_ = $proceed($$);" +
                "  if ($_ && ((String)$1).contains(\"beans.xml\")) {" +
                "    LoggerFactory.getLogger(\"GFFF\").info(\"Stale entry removed \" + $1, new Exception());" +
                "  }" +
                "}"
            );
          }
        }
      });
    }

    CtMethod readStaleEntryNames = JavassistUtil.getDeclaredMethod(ctClass, "readStaleEntryNames");
    if (readStaleEntryNames != null) {
      readStaleEntryNames.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Unlike the remove hook, this logs every added name containing beans.xml, whatever add
          // returned.
          if ("add".equals(m.getMethodName())) {
            m.replace("" +
                "{" +
                "  $_ = $proceed($$);" +
                "  if (((String)$1).contains(\"beans.xml\")) {" +
                "    LoggerFactory.getLogger(\"GFFF\").info(\"Stale entry read \" + $1, new Exception());" +
                "  }" +
                "}"
            );
          }
        }
      });
    }
  }
}
