/*
 * Rewrites the web extension factory's createExtensionProcessor so the module info whose endpoints
 * are read is remembered in a local. When an endpoint is later published, that module info records
 * the publisher and the publish call's second argument. This only works when getEndpointInfos is
 * called before publish within the method.
 */
package org.zeroturnaround.jrebel.websphere.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JAXRSWebExtFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
      cp.importPackage("org.zeroturnaround.jrebel.websphere.internal");
      cp.importPackage("org.zeroturnaround.javarebel.was.jaxrs");

      CtMethod method = ctClass.getDeclaredMethod("createExtensionProcessor");
      // Added local that carries the getEndpointInfos receiver forward to the publish call.
      method.addLocalVariable("jrJaxRsModuleInfo", cp.get("com.ibm.ws.jaxrs20.metadata.JaxRsModuleInfo"));

      method.instrument(new ExprEditor() {

         public void edit(MethodCall m) throws CannotCompileException {
            if ("getEndpointInfos".equals(m.getMethodName())) {
               m.replace("" +
                  "  $_ = $proceed($$);" +
                  "  jrJaxRsModuleInfo = $0;" + // current $0 is JrJaxRsModuleInfo
                  "");
            } else if ("publish".equals(m.getMethodName())) {
               // Stores only after the original publish returns, and only when the remembered
               // module info is a JrJaxRsModuleInfo. $0 is the publisher, and $2 is publish's
               // second argument.
               m.replace("  $_ = $proceed($$);" +
                  "  if (jrJaxRsModuleInfo instanceof JrJaxRsModuleInfo) {" +
                  "    ((JrJaxRsModuleInfo)jrJaxRsModuleInfo).jrStorePublisherAndContext($0, $2);" +
                  "  }");
            }
         }
      });

   }
}
