/*
 * Instruments createExtensionProcessor to capture both the module metadata and the module info.
 * The result of getJaxRsModuleMetaData is kept in a local. The object that getEndpointInfos is
 * called on becomes the module info and receives that metadata. Each publish call then stores its
 * publisher and its second argument on that module info.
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
public class JaxRsExtensionFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    cp.importPackage( "com.ibm.wsspi.webcontainer.servlet" );
    cp.importPackage( "org.zeroturnaround.jrebel.websphere.jaxrs.internal" );
    cp.importPackage( "org.zeroturnaround.javarebel.was.jaxrs" );

    CtMethod method = ctClass.getDeclaredMethod( "createExtensionProcessor" );
    method.addLocalVariable( "jrJaxRsModuleInfo", cp.get( "com.ibm.ws.jaxrs20.metadata.JaxRsModuleInfo" ) );
    // Order matters: getJaxRsModuleMetaData must run before getEndpointInfos in the original
    // method, or the metadata handed on is not the value fetched for this module.
    method.addLocalVariable( "jrJaxRsModuleMetaData", cp.get( "com.ibm.ws.jaxrs20.metadata.JaxRsModuleMetaData" ) );
    method.instrument( new ExprEditor() {
      @Override
      public void edit( MethodCall m ) throws CannotCompileException {
        if ( "getEndpointInfos".equals( m.getMethodName() ) ) {
          // This cast has no instanceof guard, so the object getEndpointInfos is called on must
          // implement JrJaxRsModuleInfo.
          m.replace( "  $_ = $proceed($$);"
              + "  jrJaxRsModuleInfo = $0;"
              + "  ((JrJaxRsModuleInfo)jrJaxRsModuleInfo).jrSetJaxRsModuleMetaData(jrJaxRsModuleMetaData);" );
        } else if ( "getJaxRsModuleMetaData".equals( m.getMethodName() ) ) {
          // $_ is the metadata just returned; it is also passed through unchanged to the original
          // caller.
          m.replace( "  $_ = $proceed($$);"
              + "  jrJaxRsModuleMetaData = $_;" );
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
