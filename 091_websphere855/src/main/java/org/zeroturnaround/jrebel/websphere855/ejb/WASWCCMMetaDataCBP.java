/*
 * Rewrites the class's own unload() method so that every field write inside it becomes empty code,
 * and field values therefore survive a call to unload. process only delegates to processUnload,
 * which fails with the usual Javassist lookup error if the class declares no unload method.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WASWCCMMetaDataCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    processUnload(clazz);
  }

  private void processUnload(CtClass clazz) throws Exception {
    CtMethod unloadMethod = clazz.getDeclaredMethod("unload");
    
    // Removes all field writes from unload()
    unloadMethod.instrument(
        new ExprEditor() {
          public void edit(FieldAccess f) throws CannotCompileException {
            // Only writes are replaced and reads stay as they were, so unload can still read the
            // state but can no longer clear it.
            if (f.isWriter()) {
              f.replace("");
            }
          }
        }
    );
  }

}
