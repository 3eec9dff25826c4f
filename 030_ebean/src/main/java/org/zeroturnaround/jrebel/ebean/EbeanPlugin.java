/*
 * Hooks Ebean into JRebel. preinit registers ServerConfigCBP for the Ebean config classes and
 * TransformerCBP for the three transformer class names, unless it detects that an Ebean
 * transformer was loaded first. checkDependencies decides from class resources whether a loader
 * gets the plugin at all.
 */
package org.zeroturnaround.jrebel.ebean;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.ebean.cbp.ServerConfigCBP;
import org.zeroturnaround.jrebel.ebean.cbp.TransformerCBP;

public class EbeanPlugin implements Plugin {
  /**
   * Three package layouts of the enhancement transformer are covered; checkDependencies repeats
   * the same names as literals rather than using these constants.
   */
  private static final String TRANSFORMER_CLASS_V8 = "com.avaje.ebean.enhance.agent.Transformer";
  private static final String TRANSFORMER_CLASS_V10 = "io.ebean.enhance.agent.Transformer";
  private static final String TRANSFORMER_CLASS_V11 = "io.ebean.enhance.Transformer";

  @Override
  public void preinit() {
    ClassLoader cl = EbeanPlugin.class.getClassLoader();
    // The check applies only when this plugin sits on the system class loader. If any of the three
    // transformer classes is already loaded there, the warning is printed and preinit returns
    // early, so neither processor is registered.
    if (cl == MiscUtil.getSystemClassLoader() && (ReloaderUtil.isLoadedClass(cl, TRANSFORMER_CLASS_V8)
        || ReloaderUtil.isLoadedClass(cl, TRANSFORMER_CLASS_V10)
        || ReloaderUtil.isLoadedClass(cl, TRANSFORMER_CLASS_V11))) {
      Logger log = LoggerFactory.getInstance();
      log.echo("");
      log.echo("#################################################################");
      log.echo("!!! Move jrebel agent before ebean agent in jvm arguments.");
      log.echo("#################################################################");
      log.echo("");
      return;
    }
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, new String[] { "io.ebean.config.DatabaseConfig",
        "io.ebean.config.ServerConfig", "com.avaje.ebean.config.ServerConfig"}, new ServerConfigCBP());
    // The Ebean agent, started after this one, hands its transformer to this agent.
    integration.addIntegrationProcessor(cl, new String[] { TRANSFORMER_CLASS_V8, TRANSFORMER_CLASS_V10,
        TRANSFORMER_CLASS_V11 }, new TransformerCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Because && binds tighter than ||, a transformer resource enables the plugin only for the
    // system class loader. Any one of the three config classes enables it for any loader.
    return (crs.getClassResource("com.avaje.ebean.enhance.agent.Transformer") != null ||
                crs.getClassResource("io.ebean.enhance.agent.Transformer") != null ||
                crs.getClassResource("io.ebean.enhance.Transformer") != null)
      && cl == MiscUtil.getSystemClassLoader() || crs.getClassResource("com.avaje.ebean.config.ServerConfig") != null ||
      crs.getClassResource("io.ebean.config.ServerConfig") != null ||
      crs.getClassResource("io.ebean.config.DatabaseConfig") != null;
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getDescription() {
    return "<li>Integration with Ebean load time enhancement</li>";
  }

  @Override
  public String getId() {
    return "ebean_plugin";
  }

  @Override
  public String getName() {
    return "Ebean plugin";
  }

  @Override
  public String getWebsite() {
    return null;
  }

}
