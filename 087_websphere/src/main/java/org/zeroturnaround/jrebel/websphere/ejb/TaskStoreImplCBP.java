/*
 * Turns TaskStoreImpl into a verbose tracer. Its trace entry, exit and debug calls also go to a
 * "WebSphere" logger, and its trace guards always pass. remove, create and update log with a stack
 * trace, and findByPrimaryKey logs its arguments and result. The per-instance jrPrintCount caps
 * update logging: create and remove reset it to 0, and update logs only while it is below 20. For
 * example, 25 updates after a create produce 20 log lines.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TaskStoreImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below resolve Logger, LoggerFactory and MiscUtil.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The logger is static, so one instance serves every TaskStoreImpl object.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));
    ctClass.addField(CtField.make("private int jrPrintCount = 0;", ctClass));

    CtMethod[] ms = ctClass.getDeclaredMethods();
    for (int i = 0; i < ms.length; i++) {
      final CtMethod mo = ms[i];
      // mo is final so the editor can put the enclosing method's name into each message.
      mo.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("exit") || m.getMethodName().equals("entry") || m.getMethodName().equals("debug")) {
            // The original call runs first and its result stays in $_. The log line adds $2, the
            // second argument of the trace call.
            m.replace("$_ = $proceed($$);jrLogger.info(\"TaskStoreImpl." + mo.getName() + "." + m.getMethodName() + " \" + $2);");
          } else if (m.getMethodName().equals("isEntryEnabled") || m.getMethodName().equals("isDebugEnabled")) {
            // Forcing these guards true makes guarded trace blocks run, so their calls reach the
            // replaced entry, exit and debug above.
            m.replace("$_ = true;");
          }
        }
      });
    }

    // The RuntimeException is never thrown. It only records the caller's stack in the log.
    ctClass.getDeclaredMethod("remove").insertBefore("jrPrintCount = 0;jrLogger.info(\"TaskStoreImpl.remove \" + MiscUtil.identityToString($0) + \" \" + $2, new RuntimeException());");
    ctClass.getDeclaredMethod("create").insertBefore("jrPrintCount = 0;jrLogger.info(\"TaskStoreImpl.create \" + MiscUtil.identityToString($0) + \" \" + $2, new RuntimeException());");
    ctClass.getDeclaredMethod("update").insertBefore(
        "if (jrPrintCount < 20) {" +
        "  jrPrintCount++;" +
        "  jrLogger.info(\"TaskStoreImpl.update \" + MiscUtil.identityToString($0) + \" \" + $2, new RuntimeException());" +
        "}"
    );
    // The code runs after a normal return, so $_ holds the value found.
    ctClass.getDeclaredMethod("findByPrimaryKey").insertAfter(
        "jrLogger.info(\"TaskStoreImpl.findByPrimaryKey \" + MiscUtil.identityToString($0) + \" \" + $2 + \" \" + $3 + \" \" + $4 + \" -> \" + $_);"
    );
  }

}
