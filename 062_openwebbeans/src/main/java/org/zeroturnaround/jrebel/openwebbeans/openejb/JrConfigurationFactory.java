package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.apache.openejb.assembler.classic.AppInfo;
import org.apache.openejb.config.AppModule;

/**
 * Added to OpenEJB's ConfigurationFactory by ConfigurationFactoryCBP: configures an application
 * module again.
 */
public interface JrConfigurationFactory {

  AppInfo jrConfigureApplication(AppModule appModule);

  AppInfo jrAppModuleToAppInfo(AppModule appModule);
}
