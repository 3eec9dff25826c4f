/*
 * Plugin entry point that, in preinit, ties three bytecode processors to the BVal classes they
 * rewrite. Each class lookup goes through this plugin's own class loader.
 */
package org.zeroturnaround.jrebel.bval2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;

public class BVal2Plugin implements Plugin {

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();

    Integration integration = IntegrationFactory.getInstance();

    // Each processor is bound to one fully qualified name, which must match the class whose fields
    // the processor's generated code clears.
    integration.addIntegrationProcessor(cl,
      "org.apache.bval.jsr.descriptor.DescriptorManager",
      new DescriptorManagerCBP());

    integration.addIntegrationProcessor(cl,
      "org.apache.bval.jsr.ConstraintCached",
      new ConstraintCachedCBP());

    integration.addIntegrationProcessor(cl,
      "org.apache.bval.jsr.util.AnnotationsManager",
      new AnnotationsManagerCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The plugin turns on only when the DescriptorManager class resource is found; the other two
    // target classes are not checked.
    return crs.getClassResource("org.apache.bval.jsr.descriptor.DescriptorManager") != null;
  }

  public String getId() {
    return "bval2_plugin";
  }

  public String getName() {
    return "BVal2 plugin";
  }

  public String getDescription() {
    return "Reload changes to validators and validation annotations on beans.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
  
}
