/*
 * Makes ZK's ResourceCache.getInitCheckPeriod always return 1.
 */
package org.zeroturnaround.jrebel.zk.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResourceCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod getInitCheckPeriod = ctClass.getDeclaredMethod("getInitCheckPeriod");
    // setBody drops the whole original body, so none of its logic runs any more.
    getInitCheckPeriod.setBody("return 1;");
  }
}
