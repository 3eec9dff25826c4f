/*
 * Adds to BeanMetaData a public _jrOldReferenceContext field, typed by the short name
 * ReferenceContext, which resolves through the imported injectionengine package; code injected
 * into AbstractEJBRuntime reads and clears it.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanMetaDataCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool ctPool, ClassLoader cl, CtClass ctBeanMetaData) throws Exception {
    ctPool.importPackage("com.ibm.wsspi.injectionengine");
    ctBeanMetaData.addField(CtField.make("public ReferenceContext _jrOldReferenceContext;", ctBeanMetaData));
  }

}
