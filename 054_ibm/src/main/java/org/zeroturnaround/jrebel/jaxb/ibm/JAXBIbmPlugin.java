/*
 * Registers two bytecode processors with the reloading integration so that the bundled JAXB
 * runtime can rebuild its contexts after bean classes are reloaded. preinit binds the
 * accessor-injector processor and the context processor to their target class names under this
 * plugin's class loader. checkDependencies turns the plugin on only when the context
 * implementation class resource is present.
 */
package org.zeroturnaround.jrebel.jaxb.ibm;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jaxb.ibm.cbp.AccessorInjectorCBP;
import org.zeroturnaround.jrebel.jaxb.ibm.cbp.JAXBContextImplCBP;

public class JAXBIbmPlugin implements Plugin {

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl,
        "com.ibm.jtc.jax.xml.bind.v2.runtime.reflect.opt.AccessorInjector",
        new AccessorInjectorCBP());

    integration.addIntegrationProcessor(cl,
        "com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl",
        new JAXBContextImplCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Only a found context class resource makes this return true; a null lookup keeps both
    // processors from mattering.
    return crs.getClassResource("com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl") != null;
  }

  public String getId() {
    return "jaxb_plugin";
  }

  public String getName() {
    return null;
  }

  public String getDescription() {
    return "Enables support for class reloading to JAXB 2 implementation bundled with IBM WebSphere 8";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return null;
  }

  public String getTestedVersions() {
    return null;
  }
  
}
