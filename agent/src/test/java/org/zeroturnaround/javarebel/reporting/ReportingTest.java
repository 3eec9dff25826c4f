package org.zeroturnaround.javarebel.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.javarebel.agent.AgentReloaderTest.writeClass;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;

import standin.analytics.AnalyticsServiceStandIn;
import standin.licensing.LicenseServerStandIn;

public class ReportingTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void clear() {
    for (String p : new String[] { "rebel.base", "rebel.metrics.url", "rebel.license_server", "rebel.license" })
      System.clearProperty(p);
  }

  /** A reload seen by the agent is counted in the statistics and reported to the analytics service. */
  @Test(timeout = 60000)
  public void reloadIsCountedAndReported() throws Exception {
    System.setProperty("rebel.base", tmp.newFolder("home").getPath());
    try (AnalyticsServiceStandIn analytics = new AnalyticsServiceStandIn();
        LicenseServerStandIn licenceServer = new LicenseServerStandIn("SEATS_EXHAUSTED")) {
      System.setProperty("rebel.metrics.url", analytics.getUrl());
      System.setProperty("rebel.license_server", licenceServer.getUrl());
      Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
      MetricsStatistics stats = MetricsStatisticsProvider.getInstance();
      long before = stats.getTotalRedeployCount(System.currentTimeMillis());

      File dir = tmp.newFolder("classes");
      writeClass(dir, "sample.Reported", "return 1;");
      Class<?> klass = new java.net.URLClassLoader(new java.net.URL[] { dir.toURI().toURL() }, null).loadClass("sample.Reported");
      assertFalse(ReloaderFactory.getInstance().checkAndReload(klass));
      writeClass(dir, "sample.Reported", "return 2;");
      assertTrue(ReloaderFactory.getInstance().checkAndReload(klass));

      assertEquals(before + 1, stats.getTotalRedeployCount(System.currentTimeMillis()));
      String message = analytics.messages.poll(50, TimeUnit.SECONDS);
      assertNotNull(message);
      assertTrue(message, message.contains("\"event\":\"Reload\""));
      assertTrue(message, message.contains("\"reloads.total\":\"" + (before + 1) + "\""));
    }
  }

  /** Personal-data messages need consent; unlicensed ones need a licensing setting; remoting-licensed ones are dropped. */
  @Test
  public void filtersDiscardMessages() throws Exception {
    Preferences prefs = PreferencesFactory.getInstance(tmp.getRoot());
    ReportMessage nps = new ReportMessage(MessageType.Nps, null);
    ReportMessage reload = new ReportMessage(MessageType.Reload, null);
    assertTrue(MetricsFilter.PII_CONSENT_FILTER.shouldDiscardMessage(nps, prefs));
    assertFalse(MetricsFilter.PII_CONSENT_FILTER.shouldDiscardMessage(reload, prefs));
    prefs.putBoolean("reporting.consent", true);
    assertFalse(MetricsFilter.PII_CONSENT_FILTER.shouldDiscardMessage(nps, prefs));

    assertTrue(MetricsFilter.HAS_BEEN_ACTIVATED.shouldDiscardMessage(reload, prefs));
    System.setProperty("rebel.license", new File(tmp.getRoot(), "jrebel.lic").getPath());
    assertFalse(MetricsFilter.HAS_BEEN_ACTIVATED.shouldDiscardMessage(reload, prefs));

    Licensing.SDKLicenseInfo remoting = (Licensing.SDKLicenseInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { Licensing.SDKLicenseInfo.class }, (proxy, method, args) -> "isLicenseSourceRemoting".equals(method.getName()));
    assertTrue(MetricsFilter.FILTER_REMOTE.shouldDiscardMessage(new ReportMessage(MessageType.Reload, remoting), prefs));
    assertFalse(MetricsFilter.FILTER_REMOTE.shouldDiscardMessage(reload, prefs));
  }

  /** Logging the statistics doesn't make their next commit undo a day's property that another process changed. */
  @Test
  public void loggedStatisticsKeepADayPropertyAnotherProcessChanged() throws Exception {
    File file = new File(tmp.getRoot(), "stats.bin");
    StatisticsRepositoryImpl first = new StatisticsRepositoryImpl(file);
    first.getDailyProperties(1).put("p", "old");
    assertTrue(first.commit());
    StatisticsRepositoryImpl logged = new StatisticsRepositoryImpl(file);
    StatisticsRepositoryImpl other = new StatisticsRepositoryImpl(file);
    other.getDailyProperties(1).put("p", "new");
    assertTrue(other.commit());
    assertTrue(logged.toString().contains("p : old"));
    assertTrue(logged.commit());
    assertEquals("new", new StatisticsRepositoryImpl(file).getDailyProperties(1).get("p"));
  }
}
