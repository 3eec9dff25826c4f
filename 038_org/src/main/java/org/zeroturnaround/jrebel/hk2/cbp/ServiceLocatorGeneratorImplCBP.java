/*
 * Rewrites the locator generator so that each locator it creates is returned wrapped in a
 * javassist proxy. The original create is renamed jrCreate. A new create builds the real locator
 * through jrCreate and attaches a JrServiceLocatorProxy for it in two places: as the proxy's
 * method handler and as the target's reloader. From then on, every call on the returned locator
 * passes through the handler's invoke, which reloads and then forwards to the target.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import org.jvnet.hk2.internal.ServiceLocatorProxyFactory;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ServiceLocatorGeneratorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.bundled.javassist.util.proxy");
    cp.importPackage("org.glassfish.hk2.api");
    cp.importPackage("org.jvnet.hk2.internal");
    cp.importPackage("org.zeroturnaround.jrebel.hk2");

    // One static factory per processed class is shared by every create call.
    ctClass.addField(CtField.make("private static " + ServiceLocatorProxyFactory.class.getName() + " jrProxyFactory = new " + ServiceLocatorProxyFactory.class.getName() + "();",
                                  ctClass));
    
    CtMethod createMethod = ctClass.getDeclaredMethod("create");
    // Renaming keeps the original body callable as jrCreate while the added method takes over the
    // public name and signature.
    createMethod.setName("jrCreate");
    
    
    // The interfaces are set on each call before the proxy class is built. The proxy is created
    // with a no-argument constructor and has no handler until setHandler runs. The cast to
    // JrServiceLocator requires the locator returned by jrCreate to implement that interface.
    ctClass.addMethod(CtMethod.make("public ServiceLocator create(String name, ServiceLocator parent) " +
                                        "{ " +
                                        "  jrProxyFactory.setInterfaces(new Class[] {ServiceLocator.class,JrServiceLocator.class}); " +
                                        "  ServiceLocator proxy = (ServiceLocator)jrProxyFactory.createClass().newInstance(); " +
                                        "  ServiceLocator target = jrCreate(name, parent); " + 
                                        "  JrServiceLocatorProxy jrReloader = new JrServiceLocatorProxy(target); " +
                                        "  ((ProxyObject)proxy).setHandler(jrReloader); " +
                                        "  ((JrServiceLocator)target).setReloader(jrReloader); " +
                                        "  return proxy; " + 
                                        "}",
                                        ctClass));
  }
}
