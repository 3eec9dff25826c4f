/*
 * Patches a REST servlet class so that a reloaded JAX-RS endpoint is rebuilt on its next request.
 * process first adds a marker field; if that field is already there, the class was patched before
 * and is left alone. Only when the class directly extends HttpServlet does process add a logger
 * and call patchLiberty. patchLiberty adds JrIBMRestServlet, a dirty flag that jrMarkDirty sets
 * and service checks, and jrRegister, which passes the endpoint, the servlet config and the
 * servlet to the endpoint's module info.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.was.jaxrs.JrIBMRestServlet;
import org.zeroturnaround.jrebel.websphere.jaxrs.WebsphereJAXRS2Plugin;

/**
 * This rebuilds the server endpoint on reload.
 */
public class IBMRestServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {

    // The marker field makes the patch run once per class: Javassist rejects a second field of the
    // same name with DuplicateMemberException, so a class that already has __processed20 is
    // returned unchanged.
    try {
      ctClass.addField( CtField.make( "private boolean __processed20;", ctClass ) );
    } catch ( DuplicateMemberException e ) {
      // this means we already applied this patch
      return;
    }

    // This compares the superclass name recorded in the class file. A class that reaches
    // HttpServlet through an intermediate class gets only the marker field.
    if ( "javax.servlet.http.HttpServlet".equals( ctClass.getClassFile().getSuperclass() ) ) {
      cp.importPackage( "java.util" );
      cp.importPackage( "com.ibm.ws.webcontainer.webapp" );
      cp.importPackage( "java.io" );
      cp.importPackage( "org.zeroturnaround.javarebel" );
      cp.importPackage( "org.zeroturnaround.jrebel.websphere.jaxrs.internal" );
      cp.importPackage( "org.zeroturnaround.jrebel" );
      cp.importPackage( "org.zeroturnaround.javarebel.was.jaxrs" );

      // Static logger named by the plugin prefix. The code inserted into service and jrRegister
      // both log through it, so it must be added before patchLiberty compiles them.
      ctClass.addField( CtField.make( "private static final Logger jrLogger = LoggerFactory.getLogger(\""
          + WebsphereJAXRS2Plugin.PRODUCT_PREFIX + "\");", ctClass ) );

      // com.ibm.websphere.jaxrs.server.IBMRestServlet additional modifications for liberty
      patchLiberty(cp, ctClass);
    }
  }

  private void patchLiberty(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage( "com.ibm.wsspi.webcontainer.servlet" );
    ctClass.addInterface( cp.get( JrIBMRestServlet.class.getName() ) );
    // The flag is volatile so that a jrMarkDirty call on one thread is seen by request threads,
    // which check it before taking the lock.
    ctClass.addField( CtField.make( "private volatile boolean jrIsDirty;", ctClass ) );
    ctClass.addMethod( CtNewMethod.make( "public  void jrMarkDirty() { " + " this.jrIsDirty = true;}", ctClass ) );
    // On the first request after jrMarkDirty, the endpoint is destroyed and initialized again. The
    // flag is cleared first, under a lock, so a failing init is not retried on later requests. Init gets
    // providerFactoryService only when the class declares that field.
    ctClass.getDeclaredMethod( "service" ).insertBefore(
        "{  if (jrIsDirty) { synchronized (this) { if (jrIsDirty) {" + "    jrIsDirty = false;" + "    jrLogger.info(\"Endpoint reloaded, recreate\");" + "    this.endpoint.destroy();"
            + ( JavassistUtil.hasDeclaredField( ctClass, "providerFactoryService" ) ? "       this.endpoint.init(getServletConfig(), this.providerFactoryService);"
                : "       this.endpoint.init(getServletConfig());" ) + "  } } }" + "}" );
    // jrRegister casts config to IServletConfig. If endpoint is not a JrJaxRsWebEndpoint, or its
    // module info is null, it only logs a warning and registers nothing.
    ctClass.addMethod( CtNewMethod
        .make( "public void jrRegister(Object config) { "
            + " if (endpoint instanceof JrJaxRsWebEndpoint) { "
            + "  IServletConfig sconfig = (IServletConfig)config;"
            + "  JrJaxRsModuleInfo jrModuleInfo = ((JrJaxRsWebEndpoint)endpoint).getJrJaxRsModuleInfo();"
            + "  if (jrModuleInfo != null) { "
            + "    jrModuleInfo.registerJrJaxRsWebEndpoint( "
            + "        sconfig.getServletContext(), "
            + "        sconfig.getServletName(), "
            + "        (JrJaxRsWebEndpoint)endpoint, "
            + "        sconfig, "
            + "        this "
            + "      ); " + "  } else { "
            + "    jrLogger.warn(\"jrModuleInfo is null in {}\", endpoint); "
            + "  } "
            + " } else { "
            + "  jrLogger.warn(\"endpoint {} not JrJaxRsWebEndpoint in {}\", endpoint, this); "
            + " } " + "}", ctClass ) );
  }
}
