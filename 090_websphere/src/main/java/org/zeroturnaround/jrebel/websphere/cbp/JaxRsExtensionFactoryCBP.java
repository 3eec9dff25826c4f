/*
 * Rewrites the extension factory's createExtensionProcessor in the same way as the web extension
 * factory. It also captures the module metadata and hands it to the module info once that module
 * info's endpoints are read. Two added locals carry the values between the rewritten calls, so the
 * order in which the method makes those calls matters.
 */
package org.zeroturnaround.jrebel.websphere.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JaxRsExtensionFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
      cp.importPackage("org.zeroturnaround.jrebel.websphere.internal");
      cp.importPackage("org.zeroturnaround.javarebel.was.jaxrs");

      CtMethod method = ctClass.getDeclaredMethod("createExtensionProcessor");
      method.addLocalVariable("jrJaxRsModuleInfo", cp.get("com.ibm.ws.jaxrs20.metadata.JaxRsModuleInfo"));
      // Filled from getJaxRsModuleMetaData's result, so that call must come before
      // getEndpointInfos for the value passed on to be the one just read.
      method.addLocalVariable("jrJaxRsModuleMetaData", cp.get("com.ibm.ws.jaxrs20.metadata.JaxRsModuleMetaData"));

      method.instrument(new ExprEditor() {

         public void edit(MethodCall m) throws CannotCompileException {
            if ("getEndpointInfos".equals(m.getMethodName())) {
               // Here the receiver is cast to JrJaxRsModuleInfo without an instanceof check,
               // unlike the publish branch below.
               m.replace("" +
                  "  $_ = $proceed($$);" +
                  "  jrJaxRsModuleInfo = $0;" + // current $0 is JrJaxRsModuleInfo
                  "  ((JrJaxRsModuleInfo)jrJaxRsModuleInfo).jrSetJaxRsModuleMetaData(jrJaxRsModuleMetaData);" +
                  "");
            } else if ("getJaxRsModuleMetaData".equals(m.getMethodName())) {
               // Keeps the returned metadata for the later getEndpointInfos rewrite.
               m.replace("" +
                  "  $_ = $proceed($$);" +
                  "  jrJaxRsModuleMetaData = $_;" +
                  "");
            } else if ("publish".equals(m.getMethodName())) {
               // Runs after the original publish. $0 is the publisher and $2 is publish's second
               // argument, recorded only when the module info is a JrJaxRsModuleInfo.
               m.replace("  $_ = $proceed($$);"  +
                  "  if (jrJaxRsModuleInfo instanceof JrJaxRsModuleInfo) {" +
                  "    ((JrJaxRsModuleInfo)jrJaxRsModuleInfo).jrStorePublisherAndContext($0, $2);" +
                  "  }" +
                  "");
            }
         }
      });

   }
}
