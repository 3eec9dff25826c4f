/*
 * Registers JRebel bytecode processors that patch the Grails 2 command-line classes so forked
 * Grails JVMs get JRebel's launch options instead of the reloading agent Grails would pass. The
 * static initializer records this JVM's agent options, boot class path options and rebel.*
 * properties in FORK_PARAMETERS. GrailsForkUtil later appends that list to each forked command
 * line. checkDependencies decides whether the plugin activates, and preinit binds each processor
 * to the Grails class names it rewrites.
 */
package org.zeroturnaround.jrebel.grails2.cli;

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
import org.zeroturnaround.jrebel.grails2.cli.cbp.ClasspathConfigurerCBP;
import org.zeroturnaround.jrebel.grails2.cli.cbp.DirectoryWatcherCBP;
import org.zeroturnaround.jrebel.grails2.cli.cbp.ForkedGrailsProcessCBP;
import org.zeroturnaround.jrebel.grails2.cli.cbp.GrailsProjectWatcherCBP;
import org.zeroturnaround.jrebel.grails2.cli.cbp.GrailsRootLoaderCBP;

public class Grails2CliPlugin implements Plugin {
  

	/**
	 * Filled once, when the class is initialised, and read by GrailsForkUtil.processForkArguments;
	 * system properties set after that point are not captured.
	 */
	public static final List<String> FORK_PARAMETERS = new ArrayList<String>();

	/**
	 * Name of the system property set to true on forked JVMs; GrailsForkUtil reads it back to tell
	 * a forked process from the launching one.
	 */
	public static final String FORK_KEYED = "rebel.forked";
	


  static {
    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    List<String> arguments = runtimeMxBean.getInputArguments();
    // Agent options are copied unless their text contains springloaded, so a -javaagent for that
    // jar is never forwarded; -agentpath and -Xbootclasspath options always are.
    for (String arg : arguments) {
      // filter out javaagent if springloaded
      if ((arg.startsWith("-javaagent:") && !arg.contains("springloaded")) || arg.startsWith("-Xbootclasspath")
          || arg.startsWith("-agentpath:")) {
        FORK_PARAMETERS.add(arg);
      }
    }

    Properties properties = System.getProperties();
    Set<Object> sysPropertiesKeys = properties.keySet();
    // Each rebel.* property becomes a -D option, e.g. rebel.x=y gives -Drebel.x=y; keys are cast
    // to String, so a non-String key would throw here.
    for (Object key : sysPropertiesKeys) {
      if (((String) key).startsWith("rebel.")) {
        FORK_PARAMETERS.add("-D" + key + "=" + properties.getProperty((String) key));
      }
    }
  }
  /**
   * Registers the CBPs for the Grails CLI classes.
   */
  public void preinit() {
    ClassLoader cl = Grails2CliPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // The same processor is bound to both names, so whichever of the two classes exists gets
    // patched.
    String[] projectWatcherClasses = {"org.codehaus.groovy.grails.compiler.GrailsProjectWatcher",
        "org.codehaus.groovy.grails.project.compiler.GrailsProjectWatcher"};
    integration.addIntegrationProcessor(cl, projectWatcherClasses, new GrailsProjectWatcherCBP());

    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.cli.support.ClasspathConfigurer",
        new ClasspathConfigurerCBP());
    
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess",
        new ForkedGrailsProcessCBP());

	integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.compiler.DirectoryWatcher", new DirectoryWatcherCBP());    
	
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.cli.support.GrailsRootLoader",
        new GrailsRootLoaderCBP());     

    
  }

  /*
   * This method lets you define conditions based on resources available in the system. ClassBytecodeProcessors are
   * activated on basis of this information.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
	// Grails 2 is recognised by either marker class, and the presence of grails.boot.GrailsApp
	// vetoes activation so Grails 3 projects are left alone.
	boolean isGrails2 = (crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") != null
		      || crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") != null);
	boolean isNotGrails3 = crs.getClassResource("grails.boot.GrailsApp") == null;
    return isGrails2 && isNotGrails3;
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
