/*
 * Makes the Grails 2 command line use JRebel for reloading by registering bytecode processors on
 * four Grails CLI classes: the project watcher under two package names, the plugin-manager reload
 * plugin, the classpath configurer and the forked process. A static initializer runs once when the
 * class loads and fills FORK_PARAMETERS from this JVM's agent and boot class path options and its
 * rebel.* system properties. GrailsForkUtil appends that list to a forked JVM's command when the
 * fork had a reloading agent. The plugin applies only if the ForkedGrailsProcess or
 * GrailsProjectWatcher class can be found.
 */
package org.zeroturnaround.jrebel.grails2;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.grails2.cbp.ClasspathConfigurerCBP;
import org.zeroturnaround.jrebel.grails2.cbp.ForkedGrailsProcessCBP;
import org.zeroturnaround.jrebel.grails2.cbp.GrailsPluginManagerReloadPluginCBP;
import org.zeroturnaround.jrebel.grails2.cbp.GrailsProjectWatcherCBP;

/**
 * Main class for Grails 2 integration.
 */
public class Grails2CliPlugin implements Plugin {

    /**
     * Filled only by the static initializer below, and read later by
     * GrailsForkUtil.processForkArguments; each entry is a complete command-line option.
     */
    public static final List<String> FORK_PARAMETERS = new ArrayList<String>();

    static {
        // pass agent arguments to forked process if any
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        // Only the options this JVM was started with are copied, so a forked JVM gets the same
        // agents, except Spring Loaded, and appended boot class path entries.
        List<String> arguments = runtimeMxBean.getInputArguments();
        for (String arg : arguments) {
            // For example, "-javaagent:/opt/jrebel.jar" is kept, but
            // "-javaagent:/lib/SpringLoaded-1.1.jar" is dropped, because the check lowercases the
            // argument first.
            if ((arg.startsWith("-javaagent:") && !arg.toLowerCase().contains("springloaded"))
                || arg.startsWith("-Xbootclasspath/a")) {
                FORK_PARAMETERS.add(arg);
            }
        }
        // pass all rebel properties to forked process
        Properties properties = System.getProperties();
        // Only keys that start with "rebel." are copied, so other JVM properties are not passed on
        // to the fork.
        Set<Object> sysPropertiesKeys =  properties.keySet();
        for (Object key : sysPropertiesKeys) {
            if(((String)key).startsWith("rebel.")) {
                // For example, the property rebel.log with value true becomes the option
                // "-Drebel.log=true".
                FORK_PARAMETERS.add("-D" + key + "=" + properties.getProperty((String)key));
            }
        }
    }

    public void preinit() {
        ClassLoader cl = Grails2CliPlugin.class.getClassLoader();
        Integration integration = IntegrationFactory.getInstance();
        String[] projectWatcherClasses = new String[] {
            "org.codehaus.groovy.grails.compiler.GrailsProjectWatcher",
            "org.codehaus.groovy.grails.project.compiler.GrailsProjectWatcher"
        };
        // Both watcher names share one processor instance, so whichever of the two class names is
        // present gets patched.
        integration.addIntegrationProcessor(cl, projectWatcherClasses, new GrailsProjectWatcherCBP());
        integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.cli.agent.GrailsPluginManagerReloadPlugin",
          new GrailsPluginManagerReloadPluginCBP());
        integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.cli.support.ClasspathConfigurer",
          new ClasspathConfigurerCBP());
        integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess",
          new ForkedGrailsProcessCBP());
    }

    /**
     * Only these two classes are probed, while the reload plugin and classpath configurer are not
     * required for the plugin to load.
     */
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
        return crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") != null
          || crs.getClassResource("org.codehaus.groovy.grails.compiler.GrailsProjectWatcher") != null;
    }

    public String getDescription() {
        return "Make Grails 2 CLI use JRebel instead of Spring Reloaded";
    }

    public String getAuthor() {
        return null;
    }

    public String getWebsite() {
        return null;
    }

    public String getId() {
        return "grails2_plugin";
    }

    public String getName() {
        return "Grails 2 CLI Plugin";
    }

    public String getSupportedVersions() {
        return null;
    }

    public String getTestedVersions() {
        return null;
    }
}
