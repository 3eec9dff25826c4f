/*
 * Rewrites a target class with Javassist so that it implements JrEndpointInfo. It adds a
 * module-info field with a getter and setter, exposes the class's own getProviderAndPathClassNames
 * result, lets appPath be assigned, and resolves an application path from a class through
 * WebsphereJAXRSHelper.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.was.jaxrs.JrEndpointInfo;
import org.zeroturnaround.jrebel.websphere.jaxrs.internal.WebsphereJAXRSHelper;

/**
 * Stores module info object
 */
public class EndpointInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    // These imports let short names such as JrJaxRsModuleInfo and Set in the source strings below
    // compile against the pool.
    cp.importPackage( "org.zeroturnaround.jrebel.websphere.jaxrs.internal" );
    cp.importPackage( "java.util" );
    cp.importPackage( "org.zeroturnaround.jrebel" );
    cp.importPackage( "org.zeroturnaround.javarebel.was.jaxrs" );

    ctClass.addInterface( cp.get( JrEndpointInfo.class.getName() ) );
    ctClass.addField( CtField.make( "JrJaxRsModuleInfo jrModuleInfo = null;", ctClass ) );
    ctClass.addMethod( CtNewMethod.make( "public void setJrJaxRsModuleInfo(JrJaxRsModuleInfo moduleInfo) { "
        + " this.jrModuleInfo = moduleInfo;}", ctClass ) );
    ctClass.addMethod( CtNewMethod.make( "public JrJaxRsModuleInfo getJrJaxRsModuleInfo() { "
        + " return this.jrModuleInfo;}", ctClass ) );
    // Compiles only if the target class has a getProviderAndPathClassNames method whose result can
    // be returned as a Set.
    ctClass.addMethod( CtNewMethod.make( "public Set jrGetProviderAndPathClassNames() { "
        + " return getProviderAndPathClassNames(); }", ctClass ) );
    // Relies on the target class having an accessible String field named appPath.
    ctClass.addMethod( CtNewMethod.make( "public void setAppPath(String path) { "
        + " appPath = path; }", ctClass ) );
    ctClass.addMethod( CtNewMethod.make( "public String getAppPathFromClass(Class clazz) { "
        + " return " + WebsphereJAXRSHelper.class.getName() + ".getApplicationPathValue(clazz, com.ibm.ws.jaxrs20.utils.UriEncoder.class); }", ctClass ) );

  }
}
