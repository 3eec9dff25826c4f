/*
 * Rewrites a registry class's bytecode with Javassist so that its plugins list can be replaced at
 * runtime. If the class declares a java.util.List field named plugins, it gains the
 * reloadable-registry interface, a factory field set through jrSetFactory, and a jrReload method
 * that reassigns the list from the factory's fresh beans; otherwise it logs a notice and leaves
 * the class unchanged.
 */
package org.zeroturnaround.jrebel.springplugin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PluginRegistrySupportCBP extends CacheAwareJavassistClassBytecodeProcessor {
    private static final String PLUGINS_FIELD = "plugins";

    private static final String LIST = "java.util.List";

    @Override
    public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
        String pluginsType = pluginsFieldType(ctClass);
        // pluginsType is null when the field is absent, which also fails this check, so a class
        // without the field is skipped as well.
        if (!LIST.equals(pluginsType)) {
            LoggerFactory.getLogger("Spring-Plugin").info(
                "{} holds its plugins in a {} rather than a {}, plugin registries will not be reloaded.", 
                new Object[]{ctClass.getName(), pluginsType, LIST}
            );
            return;
        }

        // The generated jrReload does nothing until jrSetFactory has been called, and if the
        // factory throws, the error is logged and the previous list stays.
        CBPs.process(cp, ctClass)
            .importPackage("java.util")
            .importClass(JrPluginRegistryFactoryBean.class)
            .addInterface(JrReloadablePluginRegistry.class)
            .addField("private JrPluginRegistryFactoryBean jrFactory;")
            .addLoggerField("jrLog", "Spring-Plugin")
            .addMethod("public void jrSetFactory(JrPluginRegistryFactoryBean factory) {"
                + "  jrFactory = factory;"
                + "}")
            .addMethod("public void jrReload() {"
                + "  jrLog.info(\"Reloading plugin repository: \" + this + \", factory: \" + jrFactory);"
                + "  if (jrFactory != null) {"
                + "    try {"
                + "      this.plugins = jrFactory.jrGetFreshBeans();"
                + "    }"
                + "    catch (Exception e) {"
                + "      jrLog.error(\"Failed to reload a plugin registry\", e);"
                + "    }"
                + "  }"
                + "}");
    }

    private static String pluginsFieldType(CtClass ctClass) {
        // Only a field declared on this class itself counts, because getDeclaredField does not
        // look at superclasses, so an inherited field yields null.
        try { return ctClass.getDeclaredField(PLUGINS_FIELD).getType().getName(); }
        catch (NotFoundException e) { return null; }
    }
}
