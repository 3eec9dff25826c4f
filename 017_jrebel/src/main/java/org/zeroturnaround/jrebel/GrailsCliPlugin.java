/*
 * Hooks JRebel into the Grails 2 and 3 command line by registering bytecode processors for Grails
 * CLI classes and by building the JVM arguments that forked Grails processes should receive. The
 * plugin host calls checkDependencies to decide whether the plugin applies, and it does when any
 * one of four Grails CLI classes can be found. preinit then registers the processors through
 * addGrails2CBPs, bound to this plugin's class loader, and adds a request listener.
 * getForkParameters is static, computes its list once and returns the cached list to every later
 * caller.
 */
package org.zeroturnaround.jrebel;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.grails2.cbp.DirectoryWatcherCBP;
import org.zeroturnaround.jrebel.grails2.cli.cbp.ClasspathConfigurerCBP;
import org.zeroturnaround.jrebel.grails2.cli.cbp.ForkedGrailsProcessCBP;
import org.zeroturnaround.jrebel.grails2.cli.cbp.ForkedTomcatServerCBP;
import org.zeroturnaround.jrebel.grails2.cli.cbp.GrailsProjectWatcherCBP;
import org.zeroturnaround.jrebel.grails2.cli.cbp.GrailsRootLoaderCBP;
import org.zeroturnaround.jrebel.grails2.cli.util.GrailsInitRequestListener;

public class GrailsCliPlugin implements Plugin {

  public static final String FORK_KEYED = "rebel.forked";
  /**
   * Cached result of getForkParameters. It is null until the first call and volatile, so a list
   * assigned by one thread is seen by others.
   */
  private static volatile List<String> forkParameters;

  public static List<String> getForkParameters() {
    if (forkParameters == null) {
      List<String> params = new ArrayList<String>();
      // Because && binds tighter than ||, the springloaded and idea_rt.jar= exclusions apply only
      // to -javaagent arguments, and any -Xbootclasspath or -agentpath argument is kept. For
      // example, -javaagent:/opt/jrebel.jar is kept, while -javaagent:/lib/springloaded-1.2.jar is
      // dropped.
      for (String arg : MiscUtil.getVmArguments()) {
        // Matches -javaagent:<jarpath>, but not springloaded or IntelliJ agents
        if (arg.startsWith("-javaagent:") && !arg.contains("springloaded") && !arg.contains("idea_rt.jar=") || arg.startsWith("-Xbootclasspath") || arg.startsWith("-agentpath:")) {
          params.add(arg);
        }
      }
      Properties properties = System.getProperties();
      Set<Object> sysPropertiesKeys = properties.keySet();
      // Each system property whose key starts with rebel. is copied as a -D flag, so
      // rebel.log=true becomes -Drebel.log=true. The cast assumes every key is a String.
      for (Object key : sysPropertiesKeys) {
        if (((String) key).startsWith("rebel.")) {
          params.add("-D" + key + "=" + properties.getProperty((String) key));
        }
      }
      // The field is assigned only once the list is complete, so a caller never reads a partly
      // filled list.
      forkParameters = params;
    }
    return forkParameters;
  }

  @Override
  public void preinit() {
    Logger log = LoggerFactory.getLogger("Grails-CLI");
    log.debug("Grails CLI plugin init started. " + System.identityHashCode(this));

    ClassLoader cl = GrailsCliPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    addGrails2CBPs(cl, integration);

    // The listener's static server-initialized flag is switched by code that the Tomcat server and
    // project watcher processors insert.
    RequestIntegrationFactory.getInstance().addRequestListener(new GrailsInitRequestListener());

    log.debug("Grails CLI plugin init ended. " + System.identityHashCode(this));
  }

  void addGrails2CBPs(ClassLoader cl, Integration integration) {
    String[] projectWatcherClasses = new String[] {
        "org.codehaus.groovy.grails.compiler.GrailsProjectWatcher",
        "org.codehaus.groovy.grails.project.compiler.GrailsProjectWatcher"
    };
    // This processor is registered by class name alone, without a class loader, and under two
    // package names, so the watcher is matched in either location. The other processors are tied
    // to cl.
    integration.addIntegrationProcessor(projectWatcherClasses, new GrailsProjectWatcherCBP());

    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.cli.support.ClasspathConfigurer",
        new ClasspathConfigurerCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess",
        new ForkedGrailsProcessCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.compiler.DirectoryWatcher",
        new DirectoryWatcherCBP().withDuplicatePatchingProtection());

    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.cli.support.GrailsRootLoader",
        new GrailsRootLoaderCBP());

    integration.addIntegrationProcessor(cl, "org.grails.plugins.tomcat.fork.ForkedTomcatServer",
        new ForkedTomcatServerCBP());
  }

  /**
   * Returns true as soon as any one of the four class resources resolves through crs.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // used for both grails 2 + 3
    return
        crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") != null
        || crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") != null
        || crs.getClassResource("org.grails.cli.gradle.GradleAsyncInvoker") != null
        || crs.getClassResource("org.grails.cli.gradle.GradleInvoker") != null
        ;
  }

  public String getDescription() {
    return "Make Grails 2 & Grails 3 CLI use JRebel instead of Spring Reloaded";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getId() {
    return "grails_cli_plugin";
  }

  public String getName() {
    return "Grails 2 & Grails 3 CLI Plugin";
  }
}
