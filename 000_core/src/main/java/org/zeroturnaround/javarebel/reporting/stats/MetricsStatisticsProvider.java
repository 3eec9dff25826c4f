package org.zeroturnaround.javarebel.reporting.stats;

import java.io.File;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsTimeImpl;

/**
 * Holds the usage statistics of this installation, kept in the agent's home folder
 * (stats.bin beside the preferences); created on first use, with its listeners on the agent's
 * statistics collector.
 */
public class MetricsStatisticsProvider {

  public static final String FILE_NAME = "stats.bin";

  private static MetricsStatistics instance;

  public static synchronized MetricsStatistics getInstance() {
    if (instance == null) {
      File dir = RebelFileLayout.getPreferredMetaDataDir();
      dir.mkdirs();
      MetricsStatistics stats = new RepositoryMetricsStatistics(dir,
          new StatisticsRepositoryImpl(new File(dir, FILE_NAME)), new StatisticsTimeImpl());
      stats.initStatsListeners();
      instance = stats;
    }
    return instance;
  }
}
