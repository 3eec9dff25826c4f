package org.zeroturnaround.jrebel.websphere.ejb.was855;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds the __jrMDO field that WASEJBRuntimeImplCBP sets in createModuleInitData and reads when it
 * looks for new EJBs: the module's ModuleDataObject.
 */
public class WASModuleInitDataCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("public com.ibm.ws.metadata.ModuleDataObject __jrMDO = null;", ctClass));
  }
}
