package org.zeroturnaround.jrebel.core.glassfish.util;

import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;

/**
 * The management EJB service waits while another thread deploys an application.
 */
public class MEJBServiceUtil {

  public static boolean shouldSpin() {
    return GlassFishReloader.isDeployingElsewhere();
  }
}
