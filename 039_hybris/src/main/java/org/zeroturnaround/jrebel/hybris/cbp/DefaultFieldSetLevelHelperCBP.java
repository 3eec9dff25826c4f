/*
 * Injects code into a class that has setApplicationContext and buildLevelMap so that its field-set
 * level map is rebuilt before the next request after Spring beans change. The processor adds three
 * listener interfaces and helper fields to the class. It registers each instance with the
 * bean-event, request and class-loader-destruction hooks at the end of constructors that call
 * super, and stores the application context weakly. beansMayHaveChanged sets a volatile flag, and
 * beforeRequest consumes it by calling buildLevelMap and clearing the caches of JrFieldSetBuilder
 * beans.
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
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;
import org.zeroturnaround.jrebel.hybris.JrFieldSetBuilder;

public class DefaultFieldSetLevelHelperCBP extends CacheAwareJavassistClassBytecodeProcessor
{
	/* (non-Javadoc)
	 * @see org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
	 */
	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception
	{
		// These imports let the injected source strings use short names such as WeakReference,
		// Iterator and ApplicationContext, so they must be in place before any CtField.make or
		// CtNewMethod.make call below compiles them.
		pool.importPackage("java.lang.ref");
		pool.importPackage("java.util");
		pool.importPackage("de.hybris.platform.webservicescommons.mapping.config");
		pool.importPackage("org.springframework.beans");
		pool.importPackage("org.springframework.context");
		pool.importPackage("org.zeroturnaround.javarebel");
		pool.importPackage("org.zeroturnaround.javarebel.integration.util");
		pool.importPackage("org.zeroturnaround.javarebel.spring.beans");
		pool.importPackage(JrFieldSetBuilder.class.getName());

		ctClass.addInterface(pool.get(RequestListener.class.getName()));
		ctClass.addInterface(pool.get(ClassLoaderDestructionListener.class.getName()));
		ctClass.addInterface(pool.get(JrBeanEventListener.class.getName()));

		ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hybris\");", ctClass));

		// Volatile so that a write made while handling a bean event is seen by whichever thread
		// later runs beforeRequest.
		ctClass.addField(CtField.make("private volatile boolean jrMustRebuildLevelMap;", ctClass));
		// Held weakly so the injected state does not keep the context reachable; it stays null
		// until setApplicationContext runs, which beforeRequest checks.
		ctClass.addField(CtField.make("private WeakReference jrApplicationContextRef;", ctClass));
		// The weak wrapper is kept in a field so that onDestroy removes the same object that the
		// constructor registered.
		ctClass.addField(CtField.make("private final RequestListener requestListener = WeakUtil.weakRL(this);", ctClass));

		for(CtConstructor c : ctClass.getDeclaredConstructors())
		{
			// Only constructors calling super get the hook, so a constructor that delegates to
			// this(...) does not register the instance twice.
			if(c.callsSuper())
			{
				c.insertAfter(
						"{"
								+ "  JrBeanReloader.addSpringBeanEventListener(this);"
								+ "  RequestIntegrationFactory.getInstance().addRequestListener(requestListener);"
								+ "  IntegrationFactory.getInstance().addClassLoaderDestructionListener("
								+ "      getClass().getClassLoader(),"
								+ "      WeakUtil.weakCDL(this));"
								+ "}");
			}
		}

		// $1 is the method's first argument, captured before the original body runs.
		ctClass.getDeclaredMethod("setApplicationContext").insertBefore(
				"jrApplicationContextRef = new WeakReference($1);");

		// One matching FieldSetLevelMapping class is enough to mark a rebuild, so the loop stops
		// at the first match.
		ctClass.addMethod(CtNewMethod.make(
				"public void beansMayHaveChanged(BeanChangeEvent event) {"
						+ "  for (Iterator it = event.classes.iterator(); it.hasNext();) {"
						+ "    Class c = (Class)it.next();"
						+ "    if (FieldSetLevelMapping.class.isAssignableFrom(c)) {"
						+ "      jrLogger.info(\"mark {} to be rebuilt because of {}\","
						+ "                    MiscUtil.identityToString(this),"
						+ "                    c.getName());"
						+ "      jrMustRebuildLevelMap = true;"
						+ "      break;"
						+ "    }"
						+ "  }"
						+ "}", ctClass));

		// Only the request listener is removed here; the other registrations are left untouched.
		ctClass.addMethod(CtNewMethod.make("public void onDestroy(ClassLoader cl) {"
				+ "  RequestIntegrationFactory.getInstance().removeRequestListener(requestListener);"
				+ "}", ctClass));
		ctClass.addMethod(CtNewMethod.make("public boolean rawRequest(Object context, Object request, Object response) {"
				+ "  return false;"
				+ "}", ctClass));
		// The finally block clears the flag even when the rebuild throws or the context has been
		// collected. A failed rebuild is therefore not retried until another bean change sets the
		// flag again.
		ctClass.addMethod(CtNewMethod.make("public void beforeRequest() {"
				+ "  if (jrMustRebuildLevelMap) {"
				+ "    StopWatch sw = jrLogger.createStopWatch(\"DefaultFieldSetLevelHelper#buildLevelMap\");"
				+ "    try {"
				+ "      jrLogger.info(\"Rebuilding {}\", MiscUtil.identityToString(this));"
				+ "      if (jrApplicationContextRef != null) {"
				+ "        ApplicationContext applicationContext = jrApplicationContextRef.get();"
				+ "        if (applicationContext != null) {"
				+ "          buildLevelMap(applicationContext);"
				+ "          Map builders = applicationContext.getBeansOfType(de.hybris.platform.webservicescommons.mapping.impl.DefaultFieldSetBuilder.class);"
				+ "          for (Iterator it = builders.values().iterator(); it.hasNext(); ) {"
				+ "            Object builder = it.next();"
				+ "            if (builder instanceof JrFieldSetBuilder) {"
				+ "              ((JrFieldSetBuilder)builder).jrClearCache();"
				+ "            }"
				+ "          }"
				+ "        }"
				+ "      }"
				+ "    }    finally {"
				+ "      jrMustRebuildLevelMap = false;"
				+ "      sw.stop();"
				+ "    }"
				+ "  }"
				+ "}", ctClass));
		ctClass.addMethod(CtNewMethod.make("public void requestFinally() {}", ctClass));
		ctClass.addMethod(CtNewMethod.make("public int priority() {"
				+ "  return 998000;"
				+ "}", ctClass));
	}
}
