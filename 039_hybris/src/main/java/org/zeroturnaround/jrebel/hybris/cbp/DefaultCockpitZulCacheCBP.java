/*
 * Turns the zul cache class into a request listener that calls its reset on incoming requests, but
 * only when its throttler allows. Every constructor that calls super registers a wrapped request
 * listener and a class loader destruction listener. onDestroy then removes that same request
 * listener.
 */
package org.zeroturnaround.jrebel.hybris.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * in case of zul file changes - apply them
 */
public class DefaultCockpitZulCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(final ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {

		// some utility things
		cp.importPackage("org.zeroturnaround.javarebel");
		// Gives the injected source short names such as ReRunThrottler, WeakUtil and
		// RequestIntegrationFactory.
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		// implements RequestListener, ClassLoaderDestructionListener
		ctClass.addInterface(cp.get(RequestListener.class.getName()));
		// These interfaces are needed so the methods added below are accepted as listener
		// callbacks.
		ctClass.addInterface(cp.get(ClassLoaderDestructionListener.class.getName()));

		// some utility things
		ctClass.addField(CtField.make(
				"private final ReRunThrottler throttler = new ReRunThrottler();", ctClass));
		// Stored in a field so onDestroy removes exactly the object that was added.
		ctClass.addField(CtField.make(
				"private final RequestListener requestListener = WeakUtil.weakRL(this);", ctClass));

		for (CtConstructor c : ctClass.getDeclaredConstructors()) {
			// Constructors that delegate to this(...) are skipped, so each object registers once,
			// after its super constructor has run.
			if (c.callsSuper()) {
				c.insertAfter(
						"RequestIntegrationFactory.getInstance().addRequestListener(requestListener);" +
								"IntegrationFactory.getInstance().addClassLoaderDestructionListener(getClass().getClassLoader(), WeakUtil.weakCDL(this));");
			}
		}

		// deregister request listeners when classloader is destroyed
		ctClass.addMethod(CtNewMethod.make(
				"public void onDestroy(ClassLoader cl) {" + 
						"  RequestIntegrationFactory.getInstance().removeRequestListener(requestListener);" +
						"}", ctClass));

		// request listener & throttler methods
		ctClass.addMethod(CtNewMethod.make(
				"public boolean rawRequest(Object context, Object request, Object response) {" + 
						"  if (!throttler.shouldThrottle()) {" +
						"    reset();" +
						"  }" +
						"  return false;" +
						"}", ctClass));

		// The remaining listener methods get empty bodies; only rawRequest acts, and it returns
		// false whether or not reset ran.
		ctClass.addMethod(CtNewMethod.make(
				"public void beforeRequest() {}", ctClass));

		ctClass.addMethod(CtNewMethod.make(
				"public void requestFinally() {}", ctClass));

		ctClass.addMethod(CtNewMethod.make(
				"public int priority() {" + 
						"  return 1000000;" +
						"}", ctClass));
	}

}
