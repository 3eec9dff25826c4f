/*
 * Watches a configuration file and re-initializes its owning configuration source when the file
 * changes. The constructor wraps the file in a MonitoredResource. Callers invoke reloadIfNeeded,
 * which asks the throttler first and checks the file for changes only when the call is not
 * throttled. If the file was modified, it calls jrReinit on the source. The URL factory returns a
 * reloader only for file URLs and returns null otherwise, so callers must check the result.
 */
package org.zeroturnaround.jrebel.integration.kumuluz;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class FileConfigurationSourceReloader {

    private final MonitoredResource monitoredConfigurationSource;
    private final JrFileConfigurationSource fileConfigurationSource;
    private final ReRunThrottler throttler = new ReRunThrottler();

    public FileConfigurationSourceReloader(JrFileConfigurationSource fileConfigurationSource, File resourceSource) {
        this.fileConfigurationSource = fileConfigurationSource;
        this.monitoredConfigurationSource = new MonitoredResource(new FileResource(resourceSource));
    }

    public void reloadIfNeeded() {
        // When the throttler reports throttling, this call does neither the modification check nor
        // a reinit.
        if (!throttler.shouldThrottle()) {
            if (monitoredConfigurationSource.modified()) {
                fileConfigurationSource.jrReinit();
            }
        }
    }

    public static FileConfigurationSourceReloader getReloader(JrFileConfigurationSource fileConfigurationSource, URL resourceSource) {
        if (ResourceUtils.isFileURL(resourceSource)) {
            return new FileConfigurationSourceReloader(fileConfigurationSource, ResourceUtils.getFile(resourceSource));
        }

        // Any URL that isFileURL rejects gets no reloader, so the caller receives null and must
        // handle it.
        return null;
    }

    public static FileConfigurationSourceReloader getReloader(JrFileConfigurationSource fileConfigurationSource, File resourceSource) {
        return new FileConfigurationSourceReloader(fileConfigurationSource, resourceSource);
    }
}
