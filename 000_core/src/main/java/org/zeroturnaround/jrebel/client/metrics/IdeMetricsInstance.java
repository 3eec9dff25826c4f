package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsFactory;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * The IDE plug-in's {@link Metrics}: reports sent from the IDE's JVM under the licence the IDE last
 * saw ({@link Watcher}), with the preferences it shares with the agent, and the IDE and plug-in
 * versions of the client settings.
 */
public class IdeMetricsInstance {

  private static Metrics instance;

  public static synchronized Metrics getInstance() {
    if (instance == null) {
      JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
      instance = MetricsFactory.create(new SDKLicenceInfoProvider() {
            public Licensing.SDKLicenseInfo getLicenceInfo() {
              return Watcher.getLastLicensingInfo();
            }
          }, MetricsStatisticsProvider.getInstance(), PreferencesWrapper.getInstance().getPrefs(), RebelConf.getProperty(MetricsFactory.METRICS_URL),
          new UserMetadata(RebelConf.getRebelUser(),
              settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE),
              settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE_PRODUCT),
              settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE_VERSION),
              settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION)),
          new JRebelMetadata("jrebel-agent", settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION), null, null));
    }
    return instance;
  }
}
