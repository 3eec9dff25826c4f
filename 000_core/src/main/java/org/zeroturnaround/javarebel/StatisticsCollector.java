package org.zeroturnaround.javarebel;

import java.util.Comparator;

/**
 * Collects what the agent and its plug-ins see of the application (modules deployed, server
 * started, container, frameworks and their versions) and hands each item to the listeners of its
 * type; tells the redeploy observers about each reload.
 */
public interface StatisticsCollector {

  /** Told about the items of one type. */
  interface ItemAddedListener {

    void itemAdded(String key, String value);

    /** The type of items this listener is told about. */
    String getType();
  }

  /** Told about each reload. */
  interface RedeployStatisticsListener {

    void onRedeployStatisticsEvent(RedeployStatisticsEvent event);
  }

  /** One reload. */
  class RedeployStatisticsEvent {

    private final long time;

    public RedeployStatisticsEvent(long time) {
      this.time = time;
    }

    /** When the reload happened, in milliseconds since the epoch. */
    public long getTime() {
      return time;
    }

    public String toString() {
      return "RedeployStatisticsEvent[time=" + time + "]";
    }
  }

  void addStatisticsItem(String type, String key, String value);

  /**
   * Records a framework's version; where several versions of it are seen, the highest by the
   * given comparator is kept.
   */
  void addFrameworkStatisticsItem(String framework, String version, Comparator<String> versionComparator);

  /** Records a framework's version; the version seen last is kept. */
  default void addFrameworkStatisticsItem(String framework, String version) {
    addFrameworkStatisticsItem(framework, version, null);
  }

  void registerClassloaderForModule(ClassLoader cl, String module);

  void addItemAddedListener(ItemAddedListener listener);

  void addRedeployStatisticsObserver(RedeployStatisticsListener listener);

  /** Tells the redeploy observers about a reload that happened now. */
  void notifyRedeployStatisticsObservers();
}
