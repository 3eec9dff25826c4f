package org.zeroturnaround.jrebel.hk2.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.glassfish.hk2.api.Descriptor;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.internal.JrServiceLocator;

/**
 * While a service locator is populated, records which inhabitants file (URL) each descriptor was
 * read from; at the end the locator's reloader gets these mappings to watch the files.
 */
public class PopulatorContextUtils {

  private static final ThreadLocal<Context> context = new ThreadLocal<Context>();

  private static class Context {
    final ServiceLocator locator;
    final Map<InputStream, URL> urls = new IdentityHashMap<InputStream, URL>();
    final Map<Descriptor, InputStream> streams = new IdentityHashMap<Descriptor, InputStream>();

    Context(ServiceLocator locator) {
      this.locator = locator;
    }
  }

  public static void startContext(ServiceLocator locator) {
    context.set(new Context(locator));
  }

  public static void bindStreamToUrl(InputStream stream, URL url) {
    Context c = context.get();
    if (c != null && stream != null)
      c.urls.put(stream, url);
  }

  public static void bindDescriptorToStream(Descriptor descriptor, InputStream stream) {
    Context c = context.get();
    if (c != null && descriptor != null)
      c.streams.put(descriptor, stream);
  }

  public static void endContext(ServiceLocator locator) {
    Context c = context.get();
    context.remove();
    if (c == null || c.locator != locator || !(locator instanceof JrServiceLocator))
      return;
    Map<URL, Set<Descriptor>> mappings = new HashMap<URL, Set<Descriptor>>();
    for (Map.Entry<Descriptor, InputStream> e : c.streams.entrySet()) {
      URL url = c.urls.get(e.getValue());
      if (url == null)
        continue;
      Set<Descriptor> descriptors = mappings.get(url);
      if (descriptors == null)
        mappings.put(url, descriptors = new HashSet<Descriptor>());
      descriptors.add(e.getKey());
    }
    if (!mappings.isEmpty())
      ((JrServiceLocator) locator).getReloader().addInhabitantsFileMappings(mappings);
  }
}
