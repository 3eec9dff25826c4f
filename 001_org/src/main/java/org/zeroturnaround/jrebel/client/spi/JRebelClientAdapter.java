/*
 * Provides one static access point to the embedding client's adapter, which supplies configuration
 * saving, client settings, logging, exception creation and browser opening. Until an adapter is
 * stored in the shared static field, getInstance returns a wrapper that reads the field again on
 * every delegated call. Callers that captured the wrapper early therefore reach the real adapter
 * once it is stored. With no stored adapter, the wrapper falls back to quiet defaults: no save,
 * placeholder settings, the base logger and exception, and a false browser result.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.jrebel.ide.common.CoreType;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * An interface which any jrebel client installation shall implement. Jrebel client has no default
 * implementation, and it will not work unless an embedded client provides an implementation. Jrebel
 * client discovers an instance using a little bit ancient method-  using a singleton instance.
 */
public abstract class JRebelClientAdapter {

  /**
   * Shared registration point, protected static so subclasses and classes in this package can
   * assign it, and volatile so a value stored by one thread is seen by readers on other threads.
   */
  protected static volatile JRebelClientAdapter instance;

  public static JRebelClientAdapter getInstance() {
    try {
      // While nothing is stored, each call builds a new wrapper, so two such calls do not return
      // the same object.
      return instance == null ? new JRebelSmartWrapper() : instance;
    } catch (Exception ex) {
      // Only the wrapper constructor can throw here, when the reflective field lookup fails, and
      // that failure is turned into an Error.
      throw new Error("Can't get any JRebelClientAdapter instance and generate a fake", ex);
    }
  }

  private static final class JRebelSmartWrapper extends JRebelClientAdapter {

    private final Field field;

    private JRebelSmartWrapper() throws Exception {
      field = JRebelClientAdapter.class.getDeclaredField("instance");
    }

    /**
     * Reads the static field afresh on each call; any reflective failure is printed and reported
     * as null, which sends the caller to its fallback.
     */
    private JRebelClientAdapter getCurrentInstance() {
      try {
        field.setAccessible(true);
        return (JRebelClientAdapter)field.get(null);
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    }

    @Override
    public void asyncSaveConfiguration(JRebelConfiguration config) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        theAdapter.asyncSaveConfiguration(config);
      }
    }

    @Override
    public JRebelClientSettings getClientSettings() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        return theAdapter.getClientSettings();
      }
      // Fallback settings: core type LEGACY, an empty IDE name to meet its non-null contract, and
      // null for every other abstract getter, so callers must handle those nulls.
      return new JRebelClientSettings() {

        @NotNull
        @Override
        public CoreType getCoreType() {
          return CoreType.LEGACY;
        }


        @Override
        public String getCoreVersion() {
          return null;
        }

        @Override
        public String getIdePluginVersion() {
          return null;
        }

        @NotNull
        @Override
        public String getIdeName() {
          return "";
        }

        @Override
        public String getIdeProduct() {
          return null;
        }

        @Override
        public String getIdePlatformVersion() {
          return null;
        }

        @Override
        public String getIdeVersion() {
          return null;
        }

        @Override
        public Product getProduct() {
          return null;
        }

        @Override
        public AgentSelection getAgentSelection() {
          return null;
        }

        @Override
        public String getExternalAgentPath() {
          return null;
        }
      };
    }

    @Override
    public Log getLogger(Class<?> klass) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        return theAdapter.getLogger(klass);
      }
      return super.getLogger(klass);
    }

    @Override
    public Exception newException(String message) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        return theAdapter.newException(message);
      }
      return super.newException(message);
    }

    @Override
    public String toString() {
      // Embeds the currently stored adapter, or the text null when none is stored.
      return JRebelSmartWrapper.class.getName() + '[' + getCurrentInstance() + ']';
    }

    @Override
    public boolean openUrlInExternalBrowser(String urlString) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        return theAdapter.openUrlInExternalBrowser(urlString);
      }
      // With no adapter to open the URL, it reports that the URL was not opened.
      return false;
    }

  }


  /**
   * Saves the given configuration asynchronously.
   *
   * @param config the configuration to save
   */
  public abstract void asyncSaveConfiguration(JRebelConfiguration config);

  /**
   * Default logger, used by adapters that do not override it and by the wrapper's fallback.
   */
  public Log getLogger(Class<?> klass) {
    return Log.getInstance(klass);
  }

  public Exception newException(String message) {
    return new Exception(message);
  }

  /**
   * @return an instance of client settings
   */
  public abstract JRebelClientSettings getClientSettings();

  public abstract boolean openUrlInExternalBrowser(String urlString);

}
