/*
 * Adjusts Axis2 metadata building for reloads. After buildAxisServices returns a non-null result
 * during a reload, a WSModuleDescriptorImpl is built from moduleFile, and its updateEndpointURLS
 * method is invoked reflectively on that result. Each getClassDataObjects call is bracketed by
 * DirectoryLoadStrategyHelper's enterRebelScan and exitRebelScan.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.Axis2WasReloader;
import org.zeroturnaround.jrebel.integration.axis2.was.DirectoryLoadStrategyHelper;

public class WASAxis2MetaDataProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.lang");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("com.ibm.ws.websvcs.desc");

    // The descriptor is reached through its ModuleFile constructor with setAccessible, so the code
    // does not depend on that constructor being public. Outside a reload the result is returned
    // untouched.
    ctClass.getDeclaredMethod("buildAxisServices").insertAfter(
     "if (" + Axis2WasReloader.class.getName() + ".isReloading() && $_ != null) {"
     + "  Constructor ct = WSModuleDescriptorImpl.class.getDeclaredConstructor("
     + "      new Class[] { org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile.class }"
     + "  );"
     + "  ct.setAccessible(true);"
     + "  WSModuleDescriptorImpl impl = (WSModuleDescriptorImpl) ct.newInstance(new Object[] { moduleFile });"
     + "  ReflectionUtil.invoke(impl, \"updateEndpointURLS\", $_);"
     + "  }"
    );

    CtMethod method = ctClass.getDeclaredMethod("getClassDataObjects");

    method.insertBefore(DirectoryLoadStrategyHelper.class.getName() + ".enterRebelScan();");
    // The true flag makes the exit hook run in a finally block, so every enterRebelScan is matched
    // by an exitRebelScan even when getClassDataObjects throws.
    method.insertAfter(DirectoryLoadStrategyHelper.class.getName() + ".exitRebelScan();", true);
  }
}
