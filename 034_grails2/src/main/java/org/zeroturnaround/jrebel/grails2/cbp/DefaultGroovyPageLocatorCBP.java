/*
 * Rewrites DefaultGroovyPageLocator as it loads so that findResourceScriptPathForSearchPaths first
 * calls findResource with its second argument. On a hit, it returns a
 * GroovyPageResourceScriptSource built from its first argument and that resource. Otherwise it
 * falls through to a saved copy of the original body, in which findResource calls are neutralised.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultGroovyPageLocatorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let simple names in the new method body, such as Resource, compile.
    cp.importPackage("org.codehaus.groovy.grails.web.pages.discovery");
    cp.importPackage("org.codehaus.groovy.grails.plugins");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    
    CtMethod findResourceMethod = ctClass.getDeclaredMethod("findResourceScriptPathForSearchPaths");
    // The copy must be made before setBody, because setBody discards the original code and the new
    // body reaches that code only through this copy's name.
    ctClass.addMethod(CtNewMethod.copy(findResourceMethod, "jrfindResourceScriptPathForSearchPaths", ctClass, null));
    findResourceMethod.setBody(
        "{" +
        "  Resource foundResource = findResource($2);" +
        "  if (foundResource != null) {" +
        "    return new GroovyPageResourceScriptSource($1,foundResource);" +
        "  } " +
        "   return jrfindResourceScriptPathForSearchPaths($$);" +
        "  }");
    
    // The new body already tried findResource(), so in the copy that call always yields null
    ctClass.getDeclaredMethod("jrfindResourceScriptPathForSearchPaths").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("findResource".equals(m.getMethodName())) {
          m.replace(
              "{ $_ = null; } "
              );
        }
      }
    });
  }

}
