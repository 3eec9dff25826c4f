package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.Collections;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.backend.HttpMessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

/**
 * Creates the agent's {@link Metrics}, which send to the analytics service at the address in the
 * setting {@value #METRICS_URL}, and joins the reloads to the statistics: each reload is counted
 * and, where that address is set, reported.
 */
public class MetricsFactory {

  public static final String METRICS_URL = "rebel.metrics.url";

  private static final long MIN_STATS_INTERVAL = 60L * 60 * 1000;

  private static Metrics instance;
  private static boolean listening;

  public static synchronized Metrics getInstance() {
    if (instance == null) {
      SDKLicenceInfoProvider licence = new SDKLicenceInfoProvider() {
        public Licensing.SDKLicenseInfo getLicenceInfo() {
          try {
            return LicensingFactory.getInstance().getCurrentLicense();
          }
          catch (Licensing.ActivationException e) {
            return null;
          }
        }
      };
      instance = create(licence, MetricsStatisticsProvider.getInstance(),
          PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()), RebelConf.getProperty(METRICS_URL));
    }
    return instance;
  }

  /** Metrics that send to the given address, dropping what the filters discard. */
  public static Metrics create(SDKLicenceInfoProvider licence, MetricsStatistics stats, Preferences prefs, String url) {
    return create(licence, stats, prefs, url, new UserMetadata(RebelConf.getRebelUser(), null, null, null, null),
        new JRebelMetadata("jrebel-agent", RebelConf.getRebelVersion(), null, null));
  }

  /** The same, for a sender that describes itself (e.g. the IDE plug-in with its IDE's name and version). */
  public static Metrics create(SDKLicenceInfoProvider licence, MetricsStatistics stats, Preferences prefs, String url,
      UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    MessageBackend backend = new HttpMessageBackend(url);
    return new MixpanelMetrics(prefs, userMetadata, jRebelMetadata,
        new MetricsExecutor(),
        Arrays.asList(MetricsFilter.FILTER_REMOTE, MetricsFilter.PII_CONSENT_FILTER, MetricsFilter.HAS_BEEN_ACTIVATED),
        Collections.<MessagingErrorCallback>emptyList(), Collections.<MessagingCallback>emptyList(),
        0, licence, backend, backend, stats, MIN_STATS_INTERVAL);
  }

  /** Counts each reload in the statistics and reports it (once per JVM). */
  public static synchronized void listenToReloads() {
    if (listening)
      return;
    listening = true;
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(new StatisticsCollector.RedeployStatisticsListener() {
      public void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent event) {
        MetricsStatisticsProvider.getInstance().writeReload(null, false);
        if (RebelConf.getProperty(METRICS_URL) != null)
          getInstance().sendReloadMessage();
      }
    });
  }
}
