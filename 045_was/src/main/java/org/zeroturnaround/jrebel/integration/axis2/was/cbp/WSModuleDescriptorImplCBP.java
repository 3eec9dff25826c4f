/*
 * Brackets getClassDataObjects with calls to DirectoryLoadStrategyHelper.enterRebelScan and
 * exitRebelScan, marking the span of that scan for the helper.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.DirectoryLoadStrategyHelper;

public class WSModuleDescriptorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * See description at {@link DirectoryLoadStrategyHelper}
   */
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("getClassDataObjects");
    method.insertBefore(DirectoryLoadStrategyHelper.class.getName() + ".enterRebelScan();");
    // The second argument true makes the exit call run as a finally block, so it also runs when
    // getClassDataObjects throws and each enter gets its exit.
    method.insertAfter(DirectoryLoadStrategyHelper.class.getName() + ".exitRebelScan();", true);

  }
}
