/*
 * Registers the bytecode processors that patch Grails 3 and Spring classes for reloading, and
 * reports whether the plugin applies to a classpath. preinit ties each processor to the class it
 * rewrites. The patched dispatcher servlet then drives Grails3Reloader, which runs the callbacks
 * that GrailsClassEventListener queues. The processors splice the constants into the source they
 * generate.
 */
package org.zeroturnaround.jrebel.grails3;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.grails3.cbp.BeanBuilderCBP;
import org.zeroturnaround.jrebel.grails3.cbp.DefaultGrailsApplicationCBP;
import org.zeroturnaround.jrebel.grails3.cbp.DomainClassCBP;
import org.zeroturnaround.jrebel.grails3.cbp.GrailsApplicationPostProcessorCBP;
import org.zeroturnaround.jrebel.grails3.cbp.GrailsDispatcherServletCBP;
import org.zeroturnaround.jrebel.grails3.cbp.SerializableTypeWrapperCBP;

public class Grails3Plugin implements Plugin {

  public static final String PRODUCT_PREFIX = "grails3";

  /** The name of the key for the "usage statistics" of the plugin. */
  public static final String STATS_PLUGIN_NAME = "grails";

  /**
   * The processor for DefaultGrailsApplication puts this monitor key around publishEvent in
   * addArtefact. Grails3Reloader uses the same string around its queued callbacks.
   */
  public static final String RELOAD_BLOCK_KEY = "SPRING_RELOAD_BLOCK";

  public static final String GRAILS_RELOAD_KEY = "ReloadGrails";

  /**
   * Every processor is registered against this plugin's own class loader. DomainClassCBP is the
   * only one registered without a target class name, so it sees the classes it is given and checks
   * each for a field.
   */
  public void preinit() {
    Integration ji = IntegrationFactory.getInstance();
    ClassLoader cl = Grails3Plugin.class.getClassLoader();

    ji.addIntegrationProcessor(cl, "grails.core.DefaultGrailsApplication", new DefaultGrailsApplicationCBP());
    ji.addIntegrationProcessor(cl, new DomainClassCBP(), true);
    ji.addIntegrationProcessor(cl, "grails.boot.config.GrailsApplicationPostProcessor", new GrailsApplicationPostProcessorCBP());
    ji.addIntegrationProcessor(cl, "grails.spring.BeanBuilder", new BeanBuilderCBP());
    ji.addIntegrationProcessor(cl, "org.grails.web.servlet.mvc.GrailsDispatcherServlet", new GrailsDispatcherServletCBP());
    ji.addIntegrationProcessor(cl, "org.springframework.core.SerializableTypeWrapper", new SerializableTypeWrapperCBP());
  }

  /**
   * The plugin applies only when DefaultGrailsApplication is present and CoreConfiguration is
   * absent. For example, a classpath that has both classes gives false, and so does a classpath
   * with neither.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    if (crs.getClassResource("grails.core.DefaultGrailsApplication") != null) {
      return crs.getClassResource("org.grails.plugins.core.CoreConfiguration") == null;
    }
    return false;
  }

  public String getId() {
    return "grails3_plugin";
  }

  public String getName() {
    return "Grails 3 Plugin";
  }

  public String getDescription() {
    return "Make Grails 3 use JRebel for reloading";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
