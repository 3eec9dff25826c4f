package org.jvnet.hk2.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.glassfish.hk2.api.DescriptorFileFinder;
import org.glassfish.hk2.api.DynamicConfigurationService;
import org.glassfish.hk2.api.ServiceLocator;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.hk2.utils.PopulatorContextUtils;

/**
 * Reads changed inhabitants files into a service locator again; the descriptors read are mapped
 * to their file again.
 */
public class InhabitantsFileReloader {

  private static final Logger log = LoggerFactory.getLogger("HK2");

  public static void reloadInhabitantsFileByUrls(ServiceLocator serviceLocator, final URL... urls) {
    DynamicConfigurationService dcs = serviceLocator.getService(DynamicConfigurationService.class);
    PopulatorContextUtils.startContext(serviceLocator);
    try {
      dcs.getPopulator().populate(new DescriptorFileFinder() {
        public List<InputStream> findDescriptorFiles() throws IOException {
          List<InputStream> streams = new ArrayList<InputStream>();
          try {
            for (URL url : urls) {
              InputStream is = url.openStream();
              PopulatorContextUtils.bindStreamToUrl(is, url);
              streams.add(is);
            }
          }
          catch (IOException e) {
            for (InputStream opened : streams) {
              try {
                opened.close();
              }
              catch (IOException ignored) {
              }
            }
            throw e;
          }
          return streams;
        }
      });
    }
    catch (Exception e) {
      log.error(e);
    }
    finally {
      PopulatorContextUtils.endContext(serviceLocator);
    }
  }
}
