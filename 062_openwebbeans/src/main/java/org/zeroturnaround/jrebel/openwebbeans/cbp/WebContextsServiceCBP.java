/*
 * Makes a web contexts service pick the application context by the current class loader. A static
 * map from loader to application name is filled by put calls in initApplicationContext and read by
 * the rewritten getApplicationContext. destroy clears it, and remove calls in
 * destroyApplicationContext, plus destroyApplicationContextByName if present, remove entries from
 * it. The patch applies only when the class lacks classLoaderToServletContextMapping and declares
 * a no-argument getApplicationContext.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Maps class loaders to application names so that getApplicationContext returns the context of the current application.
 */
public class WebContextsServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "classLoaderToServletContextMapping")
        && JavassistUtil.hasDeclaredMethod(cp, ctClass, "getApplicationContext", new String[0]) ) {

      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.apache.webbeans.context");
      cp.importPackage("org.apache.webbeans.util");
      cp.importPackage("java.util");

      // synchronizedMap makes each put, get, remove and clear on this shared static map
      // synchronized. Loaders stay referenced until they are removed or the map is cleared.
      ctClass.addField(
          CtField.make("private static final Map classLoaderToAppNameMapping = Collections.synchronizedMap(new HashMap());", ctClass));

      // initApplicationContext
      CtMethod startContext = ctClass.getDeclaredMethod("initApplicationContext");
      startContext.instrument(new ExprEditor() {

        public void edit(MethodCall m) throws CannotCompileException {
          if ("put".equals(m.getMethodName())) {
            // Every put in initApplicationContext is intercepted. Its first argument, the key, is
            // stored as the current loader's application name before the original put runs.
            m.replace("{ classLoaderToAppNameMapping.put(WebBeansUtil.getCurrentClassLoader(), $1); $_ = $proceed($$);}");
          }
        }
      });

      // getApplicationContext
      CtMethod getApplicationContext = ctClass.getDeclaredMethod("getApplicationContext", new CtClass[] {});
      CtMethod copy = CtNewMethod.copy(getApplicationContext, "__" + getApplicationContext.getName(), ctClass, null);

      ctClass.addMethod(copy);

      // Example: if loader L maps to A and currentApplicationContexts holds a context for A, that
      // context is returned. If L has no name, or A has no context, __getApplicationContext
      // decides.
      getApplicationContext.setBody("{" +
          "String appName = (String) classLoaderToAppNameMapping.get(WebBeansUtil.getCurrentClassLoader());" +
          "if (appName != null){" +
          "  ApplicationContext applicationContext = (ApplicationContext) currentApplicationContexts.get(appName);" +
          "  if (applicationContext != null) {" +
          "    return applicationContext;" +
          "  }" +
          "}" +
          "return __getApplicationContext();}");

      // destroy
      ctClass.getDeclaredMethod("destroy").insertAfter("{" +
          "classLoaderToAppNameMapping.clear();}");

      // destroyApplicationContext
      ExprEditor editor = new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("remove".equals(m.getMethodName())) {
            // Every remove call in the method first drops the entry of the class loader current at
            // that moment, then runs as before.
            m.replace("{classLoaderToAppNameMapping.remove(WebBeansUtil.getCurrentClassLoader()); $_ = $proceed($$);}");
          }
        }
      };

      ctClass.getDeclaredMethod("destroyApplicationContext").instrument(editor);

      CtMethod destroyApplicationContextByName = JavassistUtil.getDeclaredMethod(ctClass, "destroyApplicationContextByName");

      // A null result is treated as the method being absent, and in that case it is not
      // instrumented.
      if (destroyApplicationContextByName != null) {
        destroyApplicationContextByName.instrument(editor);
      }
    }
  }
}
