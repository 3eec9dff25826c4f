package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.util.GrailsForkUtil;

/**
 * Rewrites ForkedGrailsProcess so that forked JVMs get the JRebel arguments.
 */
public class ForkedGrailsProcessCBP extends JavassistClassBytecodeProcessor {
  /**
   * The rewritten buildProcessCommand delegates to __buildProcessCommand. It passes whether
   * reloadingAgent is really set, because the new body's field read is not instrumented.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // make JRebel and java.util types visible to the compiled snippets
    cp.importPackage("org.zeroturnaround.javarebel");
    // java.util is imported so List resolves in the added field.
    cp.importPackage("java.util");
    // create logging
    ctClass.addField(CtField.make("private Logger log = LoggerFactory.getLogger" +
      "(\"Grails2-CLI\");", ctClass));
    ctClass.addField(CtField.make("private List _list = null;", ctClass));

    // replace accesses to reloadingAgent with null
    CtMethod method = ctClass.getDeclaredMethod("buildProcessCommand");
    // Instrumenting must happen before the copy so the copy carries the null reads, and setBody
    // must come last since it discards the original body.
    method.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // Reads of reloadingAgent yield null, so the command Grails builds leaves out its own
        // reloading agent.
        if ("reloadingAgent".equals(f.getFieldName())) {
          f.replace("{ $_ = null; }");
        }
      }
    });
    // keep the instrumented implementation as __buildProcessCommand
    ctClass.addMethod(CtNewMethod.copy(method, "__buildProcessCommand",
      ctClass, null));

    // concatenate rebel specific parameters with __buildProcessCommand result
    method.setBody("{" +
      " return " + GrailsForkUtil.class.getName() + ".processForkArguments" +
      "(__buildProcessCommand($$), reloadingAgent != null);" +
    "}");
  }
}
