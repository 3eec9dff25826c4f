/*
 * Decides when one MOXy JAXBContext must refresh its metadata and caches the bindings that cannot
 * change. While a context state is being created, the instrumented context pushes its reloader
 * onto a per-thread stack. The factory hooks then call getCachedBindings and registerCachedBinding
 * against the reloader on top of that stack. Metadata that has a readable modification time (file,
 * URL or path) is watched by timestamp; any other metadata has its bindings cached. reload()
 * refreshes the context when a watched resource is newer than its last check or when classes were
 * reloaded. During that refresh the cached bindings are handed back instead of being rebuilt.
 */
package org.zeroturnaround.jrebel.integration.eclipselinkmoxy;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.persistence.jaxb.JAXBContext;
import org.eclipse.persistence.jaxb.xmlmodel.XmlBindings;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;

/**
 * Checks JAXBContext metadata resources for updates.
 * Invokes JAXBContext.refreshMetadata() when update occurs.
 */
public class MoxyJAXBReloader {

  private static final Logger log = LoggerFactory.getLogger(EclipseLinkMOXyPlugin.PRODUCT_PREFIX);

  /**
   * One stack per thread, so nested context creation on the same thread resolves to the innermost
   * reloader.
   */
  private static final ThreadLocal<Stack<MoxyJAXBReloader>> current =
  new ThreadLocal<Stack<MoxyJAXBReloader>>() {
    protected Stack<MoxyJAXBReloader> initialValue() {
      return new Stack<MoxyJAXBReloader>();
    }
  };

  /**
   * Keyed by metadata objects with no modification time; read only while a refresh is running.
   */
  private final Map<Object, XmlBindings> bindingsCache = new ConcurrentHashMap<Object, XmlBindings>();
  /**
   * Maps each watched resource to the time of its last check, or to its modification time when it
   * was registered.
   */
  private final Map<Object, Long> timestamps = new ConcurrentHashMap<Object, Long>();
  private final ReRunThrottler throttler = new ReRunThrottler();
  /**
   * Guards against re-entry: a reload that starts while another is running on this reloader does
   * nothing.
   */
  private final AtomicBoolean reloading = new AtomicBoolean(false);

  private final JAXBContext jaxbContext;

  public MoxyJAXBReloader(JAXBContext jaxbContext) {
    this.jaxbContext = jaxbContext;
    // The returned collection is discarded; only the call's effect on the collector matters here.
    ReloadedClassCollector.getReloadedClasses(this);
  }

  public void reload() {
    // The throttler can skip the check entirely, so frequent method calls do not stat resources
    // each time.
    if (throttler.shouldThrottle())
      return;

    StopWatch sw = log.createStopWatch("MoxyJAXBReloader#reload");
    try {
      doReload();
    } catch (Exception e) {
      log.error(e);
    } finally {
      sw.stop();
    }
  }

  private void doReload() throws JAXBException {
    if (reloading.compareAndSet(false, true)) {
      try {
        // The non-short-circuit | makes both sides run every time, so timestamps are always
        // advanced even when classes were also reloaded.
        if (checkResourcesTimestamps() | ReloadedClassCollector.getReloadedClasses(this).size() != 0) {
          log.info("Refreshing metadata in {}", MiscUtil.identityToString(jaxbContext));
          jaxbContext.refreshMetadata();
        }
      } finally {
        reloading.set(false);
      }
    }
  }

  private boolean checkResourcesTimestamps() {
    long now = System.currentTimeMillis();
    boolean dirty = false;
    // Entries are only ever added, never removed, so every key read here already has a stored time
    // and put returns a non-null previous value. For example, with a stored time of 1000 and a
    // file modified at 1500, the resource is dirty. The stored time then becomes now, say 2000, so
    // the next check sees 1500 > 2000 as false and the resource is clean again.
    for (Object resource : new ArrayList<Object>(timestamps.keySet())) {
      long old = timestamps.put(resource, Long.valueOf(now));
      if (getLastModified(resource) > old) {
        log.trace("Marked context {} dirty: resource changed: {}",
            MiscUtil.identityToString(jaxbContext), MiscUtil.identityToString(resource));
        dirty = true;
      }
    }
    return dirty;
  }

  public static Stack<MoxyJAXBReloader> current() {
    return current.get();
  }

  /**
   * Lookup the cached metadata.
   * @param metadata A metadata object passed into JAXBContextFactory.getXmlBindings(source).
   * @return The cached output of getXmlBindings(source).
   */
  public static XmlBindings getCachedBindings(Object metadata) {
    MoxyJAXBReloader helper = current().peek();

    // Cached bindings are returned only during a refresh and only for non-reloadable metadata, so
    // reloadable sources are always re-read. Outside a refresh, null lets the factory compute the
    // bindings normally.
    if(metadata != null && helper != null && !isReloadable(metadata) && helper.reloading.get()) {
        log.trace("Using cached metadata in {} for {} isCached={}",
                new Object[] {MiscUtil.identityToString(helper.jaxbContext), MiscUtil.identityToString(metadata),
                Boolean.valueOf(helper.bindingsCache.containsKey(metadata))});
        return helper.bindingsCache.get(metadata);
    } else {
        return null;
    }
  }

  /**
   * Start watching resource or save metadata result in cache.
   * @param metadata A metadata object passed into JAXBContextFactory.getXmlBindings(source).
   * @param result A result of executing getXmlBindings(source).
   */
  public static void registerCachedBinding(Object metadata, XmlBindings result) {
    MoxyJAXBReloader helper = current().peek();
    // Skipped during a refresh so the cache and the watch times are not overwritten by the
    // refresh's own calls.
    if (metadata == null || helper == null || helper.reloading.get())
      return;

    if (isReloadable(metadata)) {
      log.trace("Watching resource in {}: {}", MiscUtil.identityToString(helper.jaxbContext),
          MiscUtil.identityToString(metadata));
      helper.timestamps.put(metadata, Long.valueOf(getLastModified(metadata)));
    } else {
      log.trace("Cached resource in {} for {}",
          MiscUtil.identityToString(helper.jaxbContext), MiscUtil.identityToString(metadata));
      helper.bindingsCache.put(metadata, result);
    }
  }

   private static boolean isReloadable(Object source) {
    // A modification time of 0 covers unknown types, missing files and unreadable URLs alike.
    return getLastModified(source) != 0L;
   }

  /**
   * Get metadata resource last modified time.
   * @param source A metadata resource.
   * @return 0 when metadata resource isn't recognized or doesn't exist, last modified time otherwise.
   */
  private static long getLastModified(Object source) {
    if (source instanceof File) return ((File)source).lastModified();
    if (source instanceof URL) return getURLLastModified((URL)source);
    if (source instanceof StreamSource) {
      StreamSource ss = (StreamSource)source;
      // A source that already carries a reader or a stream has no location to stat, so it falls
      // through to 0.
      if (ss.getReader() == null && ss.getInputStream() == null) {
        String systemId = ss.getSystemId();
        if (systemId != null) {
          return getLastModified(systemId);
        }
      }
    }
    if (source instanceof String) {
      String urlOrPath = (String)source;
      // The string is tried as a URL first. A plain path such as "config/bindings.xml" makes new
      // URL throw, which yields 0, so it is then tried as a File.
      long urlTime = getURLLastModified(urlOrPath);
      if (urlTime != 0L) return urlTime;
      long fileTime = getLastModified(new File(urlOrPath));
      if (fileTime != 0L) return fileTime;
    }
    return 0L;
  }

  private static long getURLLastModified(String url) {
    try {
      return ResourceUtil.asResource(new URL(url)).lastModified();
    } catch (Exception e) {
      return 0L;
    }
  }

  private static long getURLLastModified(URL url) {
    try {
      return ResourceUtil.asResource(url).lastModified();
    } catch (Exception e) {
      return 0L;
    }
  }
}
