/*
 * Registers the JRuby integration with the JRebel framework: preinit attaches bytecode processors
 * to three JRuby class names, and checkDependencies enables the plugin only where JRuby is
 * present.
 */
package org.zeroturnaround.jrebel.jruby;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jruby.cbp.JRubyJavaClassCBP;
import org.zeroturnaround.jrebel.jruby.cbp.JRubyJavaClassClassInitializerCBP;
import org.zeroturnaround.jrebel.jruby.cbp.RubyModuleCBP;

public class JRubyPlugin implements Plugin {

  public JRubyPlugin() {
  }

  public String getId() {
    return "jruby_plugin";
  }

  public String getName() {
    return "JRuby Plugin";
  }

  public String getDescription() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public void preinit() {

    // The plugin's own loader is handed to each registration so the processor classes resolve from
    // this plugin's class path.
    ClassLoader cl = JRubyPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // The array form registers one processor for both nested initializer classes of JavaClass.
    integration.addIntegrationProcessor(cl,
        new String[] {"org.jruby.javasupport.JavaClass$ClassInitializer", "org.jruby.javasupport.JavaClass$InterfaceInitializer"},
        new JRubyJavaClassClassInitializerCBP());

    integration.addIntegrationProcessor(cl,
        "org.jruby.javasupport.JavaClass",
        new JRubyJavaClassCBP());
    
    integration.addIntegrationProcessor(cl,
        "org.jruby.RubyModule",
        new RubyModuleCBP());

  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The plugin is reported as applicable only when org.jruby.RubyObject can be found as a class
    // resource, so no JRuby classes are loaded to decide this.
    return (crs.getClassResource("org.jruby.RubyObject") != null);
  }

}
