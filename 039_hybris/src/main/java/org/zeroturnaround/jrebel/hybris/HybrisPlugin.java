/*
 * Registers a JRebel plugin that, before startup, attaches one bytecode processor to each of
 * thirteen named hybris classes, so those classes are rewritten as they load. preinit obtains the
 * shared Integration and keys every processor to this class's own loader together with the target
 * class name. checkDependencies lets the plugin activate only when at least one of two marker
 * classes is present on the inspected class source. The remaining methods supply the id, name and
 * description the host shows, and PRODUCT_PREFIX is also reused by the processors as their logger
 * name.
 */
package org.zeroturnaround.jrebel.hybris;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.hybris.cbp.CockpitComponentDefinitionLabelLocatorCBP;
import org.zeroturnaround.jrebel.hybris.cbp.CockpitUIFactoryCBP;
import org.zeroturnaround.jrebel.hybris.cbp.CoreUtilitiesCBP;
import org.zeroturnaround.jrebel.hybris.cbp.DefaultCockpitComponentDefinitionServiceCBP;
import org.zeroturnaround.jrebel.hybris.cbp.DefaultCockpitResourceCacheCBP;
import org.zeroturnaround.jrebel.hybris.cbp.DefaultCockpitZulCacheCBP;
import org.zeroturnaround.jrebel.hybris.cbp.DefaultDataMapperCBP;
import org.zeroturnaround.jrebel.hybris.cbp.DefaultFieldSetBuilderCBP;
import org.zeroturnaround.jrebel.hybris.cbp.DefaultFieldSetLevelHelperCBP;
import org.zeroturnaround.jrebel.hybris.cbp.DefaultInterceptorRegistryCBP;
import org.zeroturnaround.jrebel.hybris.cbp.DefaultLocalizationServiceCBP;
import org.zeroturnaround.jrebel.hybris.cbp.HybrisConfigCBP;
import org.zeroturnaround.jrebel.hybris.cbp.MasterTenantCBP;

public class HybrisPlugin implements Plugin {

  /**
   * Shared with the processors, which name their injected logger with it, and used to build
   * getName's value.
   */
  public static final String PRODUCT_PREFIX = "Hybris";

  public void preinit() {

    // The plugin's own loader is passed with every registration, and each target class is matched
    // by its fully qualified name.
    ClassLoader cl = HybrisPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl, "com.hybris.cockpitng.util.labels.CockpitComponentDefinitionLabelLocator", new CockpitComponentDefinitionLabelLocatorCBP());
    integration.addIntegrationProcessor(cl, "com.hybris.cockpitng.util.impl.DefaultCockpitZulCache", new DefaultCockpitZulCacheCBP());
    integration.addIntegrationProcessor(cl, "com.hybris.cockpitng.util.CockpitUIFactory", new CockpitUIFactoryCBP());
    integration.addIntegrationProcessor(cl, "com.hybris.cockpitng.core.impl.DefaultCockpitComponentDefinitionService", new DefaultCockpitComponentDefinitionServiceCBP());
    integration.addIntegrationProcessor(cl, "com.hybris.cockpitng.core.persistence.packaging.impl.DefaultCockpitResourceCache", new DefaultCockpitResourceCacheCBP());
    integration.addIntegrationProcessor(cl, "de.hybris.platform.core.MasterTenant", new MasterTenantCBP());
    integration.addIntegrationProcessor(cl, "de.hybris.platform.servicelayer.internal.i18n.impl.DefaultLocalizationService", new DefaultLocalizationServiceCBP());
    integration.addIntegrationProcessor(cl, "de.hybris.platform.servicelayer.interceptor.impl.DefaultInterceptorRegistry", new DefaultInterceptorRegistryCBP());
    integration.addIntegrationProcessor(cl, "de.hybris.platform.util.config.HybrisConfig", new HybrisConfigCBP());
    integration.addIntegrationProcessor(cl, "de.hybris.platform.util.CoreUtilities", new CoreUtilitiesCBP());
    integration.addIntegrationProcessor(cl, "de.hybris.platform.webservicescommons.mapping.impl.DefaultFieldSetLevelHelper", new DefaultFieldSetLevelHelperCBP());
    integration.addIntegrationProcessor(cl, "de.hybris.platform.webservicescommons.mapping.impl.DefaultFieldSetBuilder", new DefaultFieldSetBuilderCBP());
    integration.addIntegrationProcessor(cl, "de.hybris.platform.webservicescommons.mapping.impl.DefaultDataMapper", new DefaultDataMapperCBP());

  }

  /**
   * Looks up class resources instead of loading classes, and returns true when either the cockpit
   * label locator or the localization service resource is found, so an install with only one of
   * those two parts still activates the plugin.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("com.hybris.cockpitng.util.labels.CockpitComponentDefinitionLabelLocator") != null
            || crs.getClassResource("de.hybris.platform.servicelayer.internal.i18n.impl.DefaultLocalizationService") != null;
  }

  /**
   * No author or website is reported; both getters return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    // The description is returned as an HTML list item fragment.
    return "<li>Hybris integration.</li>";
  }

  public String getId() {
    return "hybris_plugin";
  }

  public String getName() {
    return PRODUCT_PREFIX + " plugin";
  }

  public String getWebsite() {
    return null;
  }

}
