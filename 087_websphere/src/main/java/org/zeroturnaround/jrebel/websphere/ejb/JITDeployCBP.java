/*
 * Rewrites the WebSphere JIT EJB deployment class so each code-generating method is first copied
 * under a "__" prefix, and the original becomes a wrapper that calls the copy. When the wrapper's
 * reloadability check fails, it holds the MonitorUtil flag "noreload-" plus its second argument
 * for the length of the call. Inside every copy, calls to findLoadedOrDefineClass first try
 * IntegrationFactory's defineReloadableClass unless that flag is active for the call's second
 * argument, so generated classes stay ordinary when their inputs are not reloadable.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class JITDeployCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the injected source strings name MonitorUtil, ReloaderFactory and
        // IntegrationFactory without package prefixes; they must come before the setBody and
        // replace calls that compile that source.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        CtMethod origMethod = null;
        CtMethod copyMethod = null;

        origMethod = ctClass.getDeclaredMethod("generateEJBWrapper");
        // Copying keeps the original bytecode under "__generateEJBWrapper"; if the method is
        // absent, getDeclaredMethod throws NotFoundException, which here aborts process instead of
        // being logged as in addCheckOn34.
        copyMethod = CtNewMethod.copy(origMethod, "__" + origMethod.getName(), ctClass, null);
        // The copy must be added before setBody, since the new body calls it by name and would not
        // compile otherwise.
        ctClass.addMethod(copyMethod);
        // Instrumenting the copy rather than the original puts the define-class hook on the real
        // generation code, not on the thin wrapper.
        handleDefineClass(copyMethod);
        // $3 and $5 go to WebsphereUtil.isReloadable; when it returns false the flag is entered,
        // and the finally block exits it even if generation throws, so the flag does not stay set
        // for later calls.
        origMethod.setBody("{" + 
                "  if (!"+WebsphereUtil.class.getName()+".isReloadable($3, $5)) {" + 
                "    MonitorUtil.enter(\"noreload-\"+$2);"+
                "    try {" + 
                "      return __"+origMethod.getName()+"($$);" +
                "    } finally {" + 
                "      MonitorUtil.exit(\"noreload-\"+$2);" + 
                "    }" +
                "  }" + 
                "  return __"+origMethod.getName()+"($$);" + 
                "}");
        
        origMethod = ctClass.getDeclaredMethod("generate_Tie");
        copyMethod = CtNewMethod.copy(origMethod, "__" + origMethod.getName(), ctClass, null);
        ctClass.addMethod(copyMethod);
        handleDefineClass(copyMethod);
        // Here only the third argument decides, tested directly with ReloaderFactory's
        // isReloadableClass.
        origMethod.setBody("{" + 
                "  if (!ReloaderFactory.getInstance().isReloadableClass($3)) {" + 
                "    MonitorUtil.enter(\"noreload-\"+$2);"+
                "    try {" + 
                "      return __"+origMethod.getName()+"($$);" +
                "    } finally {" + 
                "      MonitorUtil.exit(\"noreload-\"+$2);" + 
                "    }" +
                "  }" + 
                "  return __"+origMethod.getName()+"($$);" + 
                "}");
        
        origMethod = ctClass.getDeclaredMethod("generateEJBHomeImplClass");
        copyMethod = CtNewMethod.copy(origMethod, "__" + origMethod.getName(), ctClass, null);
        ctClass.addMethod(copyMethod);
        handleDefineClass(copyMethod);
        // The flag is set only when none of arguments three to six is reloadable; if any one is,
        // for example $5 alone, the copy runs without the flag and its classes may be defined as
        // reloadable.
        origMethod.setBody("{" + 
                "  if (!ReloaderFactory.getInstance().isReloadableClass($3) &&" +
                "      !ReloaderFactory.getInstance().isReloadableClass($4) &&" + 
                "      !ReloaderFactory.getInstance().isReloadableClass($5) &&" + 
                "      !ReloaderFactory.getInstance().isReloadableClass($6)) {" + 
                "    MonitorUtil.enter(\"noreload-\"+$2);"+
                "    try {" + 
                "      return __"+origMethod.getName()+"($$);" +
                "    } finally {" + 
                "      MonitorUtil.exit(\"noreload-\"+$2);" + 
                "    }" +
                "  }" + 
                "  return __"+origMethod.getName()+"($$);" + 
                "}");
        
        //These methods may not exist in every version; missing ones are logged and skipped
        addCheckOn34(ctClass, "generateWSEJBProxy");
        addCheckOn34(ctClass, "generateEJBWrapperProxy");
    }
    
    /**
     * Applies the same wrapper as for generateEJBWrapper but passes $3 and $4 to
     * WebsphereUtil.isReloadable; a method the class does not declare is logged at info level and
     * left alone instead of failing the whole process.
     */
    private void addCheckOn34(CtClass ctClass, String method) throws CannotCompileException {
      try {
        CtMethod origMethod;
        CtMethod copyMethod;
        origMethod = ctClass.getDeclaredMethod(method);
        copyMethod = CtNewMethod.copy(origMethod, "__" + origMethod.getName(), ctClass, null);
        ctClass.addMethod(copyMethod);
        handleDefineClass(copyMethod);
        origMethod.setBody("{" + 
              "  if (!" + WebsphereUtil.class.getName() + ".isReloadable($3, $4)) {" +
              "    MonitorUtil.enter(\"noreload-\"+$2);"+
              "    try {" + 
              "      return __"+origMethod.getName()+"($$);" +
              "    } finally {" + 
              "      MonitorUtil.exit(\"noreload-\"+$2);" + 
              "    }" +
              "  }" + 
              "  return __"+origMethod.getName()+"($$);" + 
              "}"); 
      } catch (NotFoundException e) {
        LoggerFactory.getLogger("WebSphere").info(ctClass.getName() + "." + method + "(..) does not exist");
      }
    }
    


    private void handleDefineClass(CtMethod ctMethod) throws CannotCompileException {
        ctMethod.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // Only calls named findLoadedOrDefineClass are rewritten, whatever their owner or
                // signature; other calls in the copy are left as they are.
                if ("findLoadedOrDefineClass".equals(m.getMethodName())) {
                    // In the replacement, $1 to $3 are the intercepted call's own arguments; an
                    // active flag, or a null from defineReloadableClass, falls back to the
                    // original call via $proceed, and $_ returns the chosen class as the call's
                    // result.
                    m.replace("Class c = null;" +
                            "if (!MonitorUtil.isActive(\"noreload-\" + $2))" +
                            "  c = IntegrationFactory.getInstance().defineReloadableClass($1, $2, $3, null);" +
                            "if (c == null)" +
                            "  c = $proceed($$);" +
                            "$_ = c;");
                }
            }
        });
    }
}
