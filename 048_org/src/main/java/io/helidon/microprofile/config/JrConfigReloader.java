/*
 * Keeps a shared string map in step with a properties-format resource at a URL. The constructor
 * wraps the URL in a MonitoredResource and logs that monitoring started. Each checkAndReload call
 * reloads only when that resource reports a modification. A reload parses the stream and then
 * swaps the map's contents. A read or parse failure is logged and leaves the map as it was.
 */
package io.helidon.microprofile.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class JrConfigReloader {
    private static final Logger log = LoggerFactory.getLogger("Helidon");

    private final URL url;
    private final Map<String, String> props;
    private final MonitoredResource resource;

    public JrConfigReloader(URL url, Map<String, String> props) {
        this.url = url;
        this.props = props;
        this.resource = new MonitoredResource(ResourceUtil.asResource(url));
        log.infoEcho("Monitoring configuration {} for changes", new Object[]{url});
    }

    public void checkAndReload() {
        // Parsing happens before the map is touched, so a failed open or load never empties the
        // map.
        if (resource.modified()) {
            InputStream inputStream = null;
            try {
                inputStream = url.openStream();
                Properties properties = new Properties();
                properties.load(inputStream);
                // Clear and putAll run under the map's own lock, so code that synchronizes on the
                // same map never sees it half replaced.
                synchronized (props) {
                    props.clear();
                    Map<String, String> newValues = toMap(properties);
                    props.putAll(newValues);
                }
            } catch (IOException e) {
                log.error("Failed to reload properties from {}", url);
                log.error(e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
            }
        }
    }
    
    /**
     * Copies only entries whose key and value are both strings, so a loaded line "a=1" becomes
     * {"a" -> "1"}, and the result is a new HashMap each call.
     */
    static Map<String, String> toMap(Properties properties) {
        Map<String, String> result = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            result.put(name, properties.getProperty(name));
        }
        return result;
    }
}
