/*
 * Registers JRebel bytecode processors for five Magnolia classes during preinit, each keyed by its
 * fully qualified class name, so that those classes are rewritten as they load. checkDependencies
 * gates the plugin on Magnolia's servlet context listener being present, and the remaining methods
 * return fixed identity strings for the plugin listing.
 */
package org.zeroturnaround.jrebel.magnolia;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.magnolia.cbp.Content2BeanMappingCBP;
import org.zeroturnaround.jrebel.magnolia.cbp.DefaultMagnoliaInitPathsCBP;
import org.zeroturnaround.jrebel.magnolia.cbp.DevelopmentModeClasspathFileCBP;
import org.zeroturnaround.jrebel.magnolia.cbp.LegacyComponentsConfigurerCBP;
import org.zeroturnaround.jrebel.magnolia.cbp.Node2BeanMappingCBP;

public class MagnoliaPlugin implements Plugin {

    @Override
    public void preinit() {
        Integration i = IntegrationFactory.getInstance();
        ClassLoader cl = MagnoliaPlugin.class.getClassLoader();

        // Keep JRebel's bundled classes out of the configured components
        i.addIntegrationProcessor(cl, "info.magnolia.objectfactory.configuration.LegacyComponentsConfigurer",
                                  new LegacyComponentsConfigurerCBP());

        // Magnolia searches its root path using servlet context realpath.
        i.addIntegrationProcessor(cl, "info.magnolia.init.DefaultMagnoliaInitPaths",
                                  new DefaultMagnoliaInitPathsCBP());

        // Two different classes share the simple name TypeMappingImpl, one under jcr.node2bean and
        // one under content2bean; each is matched by its full name and gets its own processor.
        i.addIntegrationProcessor(cl, "info.magnolia.jcr.node2bean.impl.TypeMappingImpl",
                                  new Node2BeanMappingCBP());

        i.addIntegrationProcessor(cl, "info.magnolia.content2bean.impl.TypeMappingImpl",
                                  new Content2BeanMappingCBP());

        i.addIntegrationProcessor(cl,
                                  "info.magnolia.resourceloader.classpath.service.impl.devmode.DevelopmentModeClasspathFile",
                                  new DevelopmentModeClasspathFileCBP());
    }

    @Override
    public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
        // True only when classResourceSource finds this listener class; a null resource makes the
        // check fail.
        return classResourceSource.getClassResource("info.magnolia.init.MagnoliaServletContextListener") != null;
    }

    @Override
    public String getId() {
        return "magnolia_plugin";
    }

    @Override
    public String getName() {
        return "Magnolia Plugin";
    }

    @Override
    public String getDescription() {
        // Returned as an HTML list item, not plain text.
        return "<li>Magnolia CMS integration</li>";
    }

    @Override
    public String getAuthor() {
        return null;
    }

    @Override
    public String getWebsite() {
        return null;
    }

}
