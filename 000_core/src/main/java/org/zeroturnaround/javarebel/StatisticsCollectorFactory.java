package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds the agent's {@link StatisticsCollector}. A listener's failure is logged and the others are
 * still told.
 */
public class StatisticsCollectorFactory {

  private static StatisticsCollector instance = new AgentStatisticsCollector();

  public static synchronized StatisticsCollector getInstance() {
    return instance;
  }

  public static synchronized void setInstance(StatisticsCollector collector) {
    instance = collector;
  }

  static class AgentStatisticsCollector implements StatisticsCollector {

    private static final Logger log = LoggerFactory.getInstance();

    private final List<ItemAddedListener> itemListeners = new ArrayList<ItemAddedListener>();
    private final List<RedeployStatisticsListener> redeployListeners = new ArrayList<RedeployStatisticsListener>();
    private final Map<String, String> frameworks = new HashMap<String, String>();
    private final Map<ClassLoader, String> modules = new WeakHashMap<ClassLoader, String>();

    public void addStatisticsItem(String type, String key, String value) {
      ItemAddedListener[] listeners;
      synchronized (this) {
        listeners = itemListeners.toArray(new ItemAddedListener[0]);
      }
      for (ItemAddedListener l : listeners) {
        if (type.equals(l.getType())) {
          try {
            l.itemAdded(key, value);
          }
          catch (Throwable t) {
            log.error(t);
          }
        }
      }
    }

    public void addFrameworkStatisticsItem(String framework, String version, Comparator<String> versionComparator) {
      if (version == null)
        return;
      synchronized (this) {
        String known = frameworks.get(framework);
        if (known != null && versionComparator != null && versionComparator.compare(known, version) >= 0)
          return;
        frameworks.put(framework, version);
      }
      addStatisticsItem("framework", framework, version);
    }

    public synchronized void registerClassloaderForModule(ClassLoader cl, String module) {
      modules.put(cl, module);
    }

    public synchronized void addItemAddedListener(ItemAddedListener listener) {
      itemListeners.add(listener);
    }

    public synchronized void addRedeployStatisticsObserver(RedeployStatisticsListener listener) {
      redeployListeners.add(listener);
    }

    public void notifyRedeployStatisticsObservers() {
      RedeployStatisticsListener[] listeners;
      synchronized (this) {
        listeners = redeployListeners.toArray(new RedeployStatisticsListener[0]);
      }
      RedeployStatisticsEvent event = new RedeployStatisticsEvent(System.currentTimeMillis());
      for (RedeployStatisticsListener l : listeners) {
        try {
          l.onRedeployStatisticsEvent(event);
        }
        catch (Throwable t) {
          log.error(t);
        }
      }
    }
  }
}
