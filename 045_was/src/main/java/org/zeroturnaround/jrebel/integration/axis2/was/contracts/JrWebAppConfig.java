package org.zeroturnaround.jrebel.integration.axis2.was.contracts;

/**
 * Added to the server's web app configuration, whose own removeServletMappings implements it.
 */
public interface JrWebAppConfig {

    void removeServletMappings(String servletName);

}
