/*
 * Instruments createExtensionProcessor to remember which module info the endpoint infos came from.
 * After each publish call, it hands the publisher and the second argument of that publish call to
 * that module info.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Stores publisher and context objects
 */
public class JAXRSWebExtFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage( "com.ibm.wsspi.webcontainer.servlet" );
    cp.importPackage( "org.zeroturnaround.jrebel.websphere.jaxrs.internal" );
    cp.importPackage( "org.zeroturnaround.javarebel.was.jaxrs" );

    CtMethod method = ctClass.getDeclaredMethod( "createExtensionProcessor" );
    // This method-local slot carries the module info from the getEndpointInfos call to later
    // publish calls within one invocation. If the slot does not hold a JrJaxRsModuleInfo, the
    // instanceof test below stores nothing.
    method.addLocalVariable( "jrJaxRsModuleInfo", cp.get( "com.ibm.ws.jaxrs20.metadata.JaxRsModuleInfo" ) );
    method.instrument( new ExprEditor() {
      @Override
      public void edit( MethodCall m ) throws CannotCompileException {
        if ( "getEndpointInfos".equals( m.getMethodName() ) ) {
          // $0 is the object getEndpointInfos was called on, so that object becomes the module
          // info.
          m.replace( "  $_ = $proceed($$);"
              + "  jrJaxRsModuleInfo = $0;" );
        } else if ( "publish".equals( m.getMethodName() ) ) {
          m.replace( "  $_ = $proceed($$);"
              + "  if (jrJaxRsModuleInfo instanceof JrJaxRsModuleInfo) {"
              + "    ((JrJaxRsModuleInfo)jrJaxRsModuleInfo).jrStorePublisherAndContext($0, $2);"
              + "  }" );
        }
      }
    } );
  }
}
