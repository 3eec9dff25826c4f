/*
 * Gives the deployer helper the configurator's RebelServletContext, or null.
 */
package org.zeroturnaround.jrebel.integration.axis2.contracts;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface JrWarBasedAxisConfigurator {
  RebelServletContext getJrServletContext();
}
