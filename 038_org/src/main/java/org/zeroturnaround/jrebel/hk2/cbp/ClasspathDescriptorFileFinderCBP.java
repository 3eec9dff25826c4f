/*
 * Rewrites findDescriptorFiles in the descriptor file finder so that each stream it opens is
 * recorded against the URL it came from. The populator patch later links descriptors to these
 * streams, so together they trace a descriptor back to its URL.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hk2.utils.PopulatorContextUtils;

public class ClasspathDescriptorFileFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod findDescriptorFiles = ctClass.getDeclaredMethod("findDescriptorFiles");
    findDescriptorFiles.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // $_ is the stream returned by the original call and $0 is the URL the call was made on;
        // the stream is still returned unchanged.
        if (methodName.equals("openStream")) {
          // remember which URL each opened descriptor stream came from
          m.replace("{  $_ = $proceed($$); "
              + PopulatorContextUtils.class.getName() + ".bindStreamToUrl($_, $0);}");
        }
      }
    });
  }
}
