/*
 * Rewrites the Metro servlet delegate class with Javassist so that its adapter list can be
 * replaced at runtime. It makes the class implement JrMetroServletDelegate and adds a volatile
 * reloader field with a setter. It also exposes the existing adapters field through getAdapters. A
 * synchronized updateAdapters method swaps the list and registers the URL patterns again.
 * getTarget becomes synchronized and calls the reloader first.
 */
package org.zeroturnaround.jrebel.spring.metro.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.JrMetroServletDelegate;

public class WSServletDelegateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as List, Iterator and
    // ServletAdapter.
    cp.importPackage("java.util");
    cp.importPackage("com.sun.xml.ws.transport.http.servlet");
    // The added interface is satisfied only by the methods generated below: setSpringReloader,
    // getAdapters and updateAdapters.
    ctClass.addInterface(cp.get(JrMetroServletDelegate.class.getName()));

    addReloaderField(ctClass);
    updateAdapters(ctClass);
    addAdaptersGetter(ctClass);
    // Every getTarget call runs the reloader first, so a changed endpoint is rebuilt before the
    // request is routed. getTarget holds the delegate lock, as updateAdapters does, so lookups
    // never see the URL pattern maps while they are being refilled.
    CtMethod getTarget = ctClass.getDeclaredMethod("getTarget");
    getTarget.setModifiers(getTarget.getModifiers() | AccessFlag.SYNCHRONIZED);
    ctClass.getDeclaredMethod("getTarget").insertBefore("if (jrSpringReloader != null) {" +
                                                        "  jrSpringReloader.run();" +
                                                        "}");
  }

  private void addAdaptersGetter(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtMethod.make("public List getAdapters() {" +
                                    "  return adapters;" +
                                    "}", ctClass));
  }

  private void addReloaderField(CtClass ctClass) throws CannotCompileException {
    // Volatile because the setter is not synchronized and runs during servlet init, while
    // getTarget reads the field on request threads.
    ctClass.addField(CtField.make("private volatile Runnable jrSpringReloader;", ctClass));
    ctClass.addMethod(CtMethod.make("public void setSpringReloader(Runnable reloader) {" +
                                    "  jrSpringReloader = reloader;" +
                                    "}", ctClass));
  }

  private void updateAdapters(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtField adapters = ctClass.getDeclaredField("adapters");
    // The final flag is dropped so updateAdapters can assign the field after construction;
    // volatile makes the new list visible to getAdapters, which takes no lock.
    adapters.setModifiers(adapters.getModifiers() & ~AccessFlag.FINAL);
    adapters.setModifiers(adapters.getModifiers() | AccessFlag.VOLATILE);
    // Both pattern maps are cleared before registering again, so mappings of removed endpoints do
    // not survive. The method synchronizes on the delegate, as getTarget and WSReloader.run do.
    ctClass.addMethod(CtMethod.make("public synchronized void updateAdapters(List newAdapters) {" +
                                    "  this.adapters = newAdapters;" +
                                    "  fixedUrlPatternEndpoints.clear();" +
                                    "  pathUrlPatternEndpoints.clear();" +
                                    "  for (Iterator it = newAdapters.iterator(); it.hasNext(); ) {" +
                                    "    registerEndpointUrlPattern((ServletAdapter) it.next());" +
                                    "  }" +
                                    "}", ctClass));
  }

}
