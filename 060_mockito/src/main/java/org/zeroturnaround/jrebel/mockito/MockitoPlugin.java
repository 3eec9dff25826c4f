/*
 * Plugin entry point that registers three bytecode processors for Mockito internals during
 * preinit, each keyed by the name of the class it rewrites. The processors patch MockitoCore, the
 * inline bytecode generator and that generator's parameter-writing visitor wrapper.
 * checkDependencies reports the plugin usable only when the MockitoCore class resource can be
 * found.
 */
package org.zeroturnaround.jrebel.mockito;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.mockito.cbp.InlineBytecodeGeneratorCBP;
import org.zeroturnaround.jrebel.mockito.cbp.MockitoCoreCBP;
import org.zeroturnaround.jrebel.mockito.cbp.ParameterWritingVisitorWrapperCBP;

public class MockitoPlugin implements Plugin {

  /**
   * Logger name for the code injected into the inline bytecode generator.
   */
  public static final String PRODUCT_PREFIX = "Mockito";

  @Override
  public void preinit() {
    // Each processor is registered against the class loader that loaded this plugin.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.mockito.internal.MockitoCore", new MockitoCoreCBP());
    integration.addIntegrationProcessor(cl, "org.mockito.internal.creation.bytebuddy.InlineBytecodeGenerator", new InlineBytecodeGeneratorCBP());
    // The wrapper processor adds the setter that the generator processor's injected visit code
    // calls, so the two work as a pair.
    integration.addIntegrationProcessor(cl, "org.mockito.internal.creation.bytebuddy.InlineBytecodeGenerator$ParameterWritingVisitorWrapper", new ParameterWritingVisitorWrapperCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.mockito.internal.MockitoCore") != null;
  }

  @Override
  public String getId() {
    return "mockito_plugin";
  }

  @Override
  public String getName() {
    return "mockito plugin";
  }

  @Override
  public String getDescription() {
    return null;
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
