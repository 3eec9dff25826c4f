/*
 * Changes a policy configuration factory so the system property values it reads during
 * initializeRepository get a "-rebel" suffix, and context names are reduced to allowed characters
 * before getContextDirectoryName uses them.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PolicyConfigurationFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor{

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {  
    // Both patches share one try, so a missing initializeRepository stops both of them. If only
    // getContextDirectoryName is missing, the first patch still applies. That second patch
    // replaces every character other than letters, digits, colon, slash, dot and hyphen with an
    // underscore, e.g. "my app#1" becomes "my_app_1".
    try{
    
      //1. Make JVM security policy names unique
      ctClass.getDeclaredMethod("initializeRepository").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Only calls on java.lang.System match; getProperty calls on other classes are left
          // alone.
          if("getProperty".equals(m.getMethodName()) && System.class.getName().equals(m.getClassName())) {
            // For example "/x/policy" becomes "/x/policy-rebel", while a null value stays null.
            m.replace(
              "String s = $proceed($$);" +
              "if (s != null)" +
              "  s += \"-rebel\";" +
              "$_ = s;");
          }
        }
      });

      //2. Make context name valid character-wise
      ctClass.getDeclaredMethod("getContextDirectoryName").insertBefore("$1 = $1.replaceAll(\"[^:\\/a-zA-Z0-9.-]\", \"_\");");
      
    }
    catch (NotFoundException e) {
      // Methods not present in this version
    }
  }

}
