/*
 * Edits WebSphere's EJB home class so that initialize no longer stores into ejbConfigData, but
 * only when the class pool has the EJB runtime. Otherwise it logs and leaves the class as it is.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

/**
 * Drops the writes to the field ejbConfigData in
 * {@code com.ibm.ejs.container.EJSHome#initialize}.
 */
public class EJSHomeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    if (!WebsphereUtil.hasEJBRuntime(cp)) {
      LoggerFactory.getLogger("WebSphere").info("EJB runtime not present, looks like it's WAS 7 or earlier");
      return;
    }

    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.getDeclaredMethod("initialize").instrument(new ExprEditor() {

      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.getFieldName().equals("ejbConfigData") && f.isWriter()) {
          // Empty replacement source removes the store entirely, so initialize leaves the field's
          // earlier value in place.
          f.replace("");
        }
      }
    });

  }
  
  /**
   * Keys the cache on the same runtime check that process uses. Classes processed with and without
   * the EJB runtime, edited versus untouched, are then cached separately.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(
        WebsphereUtil.hasEJBRuntime(cp));
  }

}
