/*
 * Rewrites hybris MasterTenant so each instance registers as a request listener at construction
 * and, before a request, rebuilds its config from the platform properties when the property
 * reloader reports changed files. The new HybrisConfig takes standalone mode and preferred cluster
 * id from Registry, and its field values are copied into the existing config object, whose cache
 * is then cleared. A snapshot of all parameters taken first is compared afterwards: a runtime-set
 * key "x"="1" missing from the rebuilt config is written back as "1", while a key changed from "a"
 * to "b" keeps "b" and is only logged. Exceptions are logged, not rethrown.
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

public class MasterTenantCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

        // These imports let the injected source use short names such as Logger,
        // RequestIntegrationFactory, ReflectionUtil and HybrisPropertyReloader; Map, Iterator and
        // Map$Entry are written raw and with a dollar sign in the source below because Javassist's
        // compiler accepts neither generics nor the dotted nested-class form.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.integration.hybris");

        // Implement RequestListener
        ctClass.addInterface(cp.get(RequestListener.class.getName()));
        ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\""+ HybrisPlugin.PRODUCT_PREFIX +"\");", ctClass));

        // Restricted to super-calling constructors so a this(...) chain registers the instance
        // only once; the reloader is also consulted here, with its answer unused, before any
        // request arrives.
        for (CtConstructor c : ctClass.getDeclaredConstructors()) {
            if (c.callsSuper()) {
                c.insertAfter("RequestIntegrationFactory.getInstance().addRequestListener(this);" +
                        "HybrisPropertyReloader.getInstance().hasDirtyFiles(this);");
            }
        }

        // Rebuild the config when properties files change, restoring properties missing from the rebuilt config
        ctClass.addMethod(CtNewMethod.make(
                "public void beforeRequest() { " +
                        " if (HybrisPropertyReloader.getInstance().hasDirtyFiles(this)) {" +
                        "   try {" +
                        "       jrLogger.info(\"Rebuilding MasterTenant config from dirty project.properties files\");" +
                        "       java.util.Map preserved = new java.util.HashMap(config.getAllParameters());" +
                        "       java.util.Properties props = getPlatformProperties();" +
                        "       boolean standalone = de.hybris.platform.core.Registry.isStandaloneMode();" +
                        "       int clusterID = de.hybris.platform.core.Registry.getPreferredClusterID();" +
                        "       de.hybris.platform.util.config.ConfigIntf newConfig = new de.hybris.platform.util.config.HybrisConfig(props, standalone, clusterID);" +
                        "       ReflectionUtil.copyDeclaredFields(newConfig.getClass(), newConfig, config);" +
                        "       config.clearCache();" +
                        "       java.util.Iterator it = preserved.entrySet().iterator();" +
                        "       while (it.hasNext()) {" +
                        "           java.util.Map$Entry entry = (java.util.Map$Entry) it.next();" +
                        "           String key = (String) entry.getKey();" +
                        "           String oldValue = (String) entry.getValue();" +
                        "           String newValue = config.getParameter(key);" +
                        "           if (newValue == null) {" +
                        "               config.setParameter(key, oldValue);" +
                        "               jrLogger.info(\"Restored runtime-generated config property absent after rebuild: {}\", key);" +
                        "           } else if (!newValue.equals(oldValue)) {" +
                        "               jrLogger.info(\"Config property value overwritten by rebuilt config: {} with {}\", key, newValue);" +
                        "           }" +
                        "       }" +
                        "       jrLogger.info(\"MasterTenant config replaced successfully\");" +
                        "   } catch (Exception e) {" +
                        "       jrLogger.error(\"Failed to replace MasterTenant config: {}\", e, e.getMessage());" +
                        "   }" +
                        " }" +
                        "}", ctClass));

        // Ten below the CoreUtilities listener priority, giving the two rebuilds a fixed relative
        // order when both are registered.
        ctClass.addMethod(CtNewMethod.make("public int priority() { return 1000000 - 10; }", ctClass));

    }

}
