/*
 * Rewrites the class handed to process so that its declared receive method calls
 * Axis2Reloader.checkAndReload before the rest of its body runs.
 */
package org.zeroturnaround.jrebel.integration.axis2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.Axis2Reloader;

public class AxisEngineCBP extends JavassistClassBytecodeProcessor {

 public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
   // Javassist looks the method up by name alone, so if receive is overloaded only one overload
   // gets patched, and a class without receive makes process throw.
   CtMethod receive = ctClass.getDeclaredMethod("receive");
   receive.insertBefore(Axis2Reloader.class.getName() + ".checkAndReload();");
 }

}
