/*
 * Rewrites the hybris CoreUtilities class so each instance listens for requests and rebuilds its
 * platform configuration in place when tracked properties files have changed. The injected
 * constructor code stores two constructor arguments, registers the instance as a request listener
 * and consults the property reloader. beforeRequest later asks the reloader again and, on a
 * positive answer, refills platformConfig from a freshly built HybrisConfig.
 */
package org.zeroturnaround.jrebel.hybris.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hybris.HybrisPlugin;

public class CoreUtilitiesCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.integration.hybris");

        // Implement RequestListener
        ctClass.addInterface(cp.get(RequestListener.class.getName()));
        ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\""+ HybrisPlugin.PRODUCT_PREFIX +"\");", ctClass));
        ctClass.addField(CtField.make("private final boolean jrStandaloneMode;", ctClass));
        ctClass.addField(CtField.make("private final int jrThreadPoolSize;", ctClass));

        // Only constructors that call super get the code, so one that delegates through this(...)
        // does not register the instance twice; $2 and $3 are the second and third constructor
        // parameters, kept as the mode and pool size passed to HybrisConfig on every rebuild.
        for (CtConstructor c : ctClass.getDeclaredConstructors()) {
            if (c.callsSuper()) {
                c.insertAfter("jrStandaloneMode = $2;" +
                        "jrThreadPoolSize = $3;" +
                        "RequestIntegrationFactory.getInstance().addRequestListener(this);" +
                        "HybrisPropertyReloader.getInstance().hasDirtyFiles(this);");
            }
        }

        // Field values are copied from the new config into the existing platformConfig object
        // instead of replacing the reference, so code already holding that object sees the
        // reloaded values once the cache is cleared; an Exception during the rebuild is logged and
        // does not propagate into the request.
        ctClass.addMethod(CtNewMethod.make(
                "public void beforeRequest() { " +
                        " if (HybrisPropertyReloader.getInstance().hasDirtyFiles(this)) {" +
                        "   try {" +
                        "       jrLogger.info(\"Rebuilding platformConfig from dirty project.properties files\");" +
                        "       coreProperties = null;" +
                        "       java.util.Properties props = loadPlatformPropertiesOnce(bootstrapConfig);" +
                        "       de.hybris.platform.util.config.ConfigIntf newConfig = new de.hybris.platform.util.config.HybrisConfig(props, jrStandaloneMode, jrThreadPoolSize);" +
                        "       ReflectionUtil.copyDeclaredFields(newConfig.getClass(), newConfig, platformConfig);" +
                        "       platformConfig.clearCache();" +
                        "       jrLogger.info(\"platformConfig replaced successfully\");" +
                        "   } catch (Exception e) {" +
                        "       jrLogger.error(\"Failed to replace platformConfig: {}\", e, e.getMessage());" +
                        "   }" +
                        " }" +
                        "}", ctClass));

        // Returns a value 10 above MasterTenant's listener priority, fixing the order of the two
        // listeners relative to each other.
        ctClass.addMethod(CtNewMethod.make("public int priority() { return 1000000; }", ctClass));

    }

}
