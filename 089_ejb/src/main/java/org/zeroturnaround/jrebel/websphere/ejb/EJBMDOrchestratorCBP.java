/*
 * Edits the finishBMDInitWithReferenceContext method as its class is loaded, and leaves the class
 * unchanged when the class pool has no EJB runtime. Inside that method, every store into a field
 * named wccm or ivCDO is removed, so those fields keep the values they held before the method ran.
 * Every removeTemporaryMethodData call is dropped. Every removeEJBInterceptorBindings call is also
 * dropped, and null is used wherever its result was read.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class EJBMDOrchestratorCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // WebsphereUtil.hasEJBRuntime decides from the class pool alone; when it is false the method
    // only logs and returns, so no field or edit below is applied.
    if (!WebsphereUtil.hasEJBRuntime(cp)) {
      log.log("EJBRuntime is not available. Looks like it's WAS 7 or earlier.");
      return;
    }

    // The import lets the source string for jrLogger below name Logger and LoggerFactory without
    // package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));

    ctClass.getDeclaredMethod("finishBMDInitWithReferenceContext").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // Fields are matched by name only, whatever class declares them.
        if ("wccm".equals(f.getFieldName()) || "ivCDO".equals(f.getFieldName())) {
          if (f.isWriter()) {//Remove all writes to wccm and ivCDO
			// Replacing a writer with empty code drops the store, while reads of these fields stay
			// as they were.
			f.replace(""); 
          }
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if(m.getMethodName().equals("removeTemporaryMethodData")) {
          m.replace("");
        } else if (m.getMethodName().equals("removeEJBInterceptorBindings")) {
          // The call is removed, and "$_ = null" supplies null as its value to the expression that
          // used it.
          m.replace("$_ = null;");        
        } 
      }
    });
  }

}
