/*
 * Builds an ordered, duplicate-free list of license sources and asks each one in turn for a
 * license, returning the first non-null result. The constructor creates one file source, one
 * server source in greedy mode and one MyJRebel source. It puts the configured preferred source
 * first and adds the rest in a fixed order. A LicenseException from any source ends the search at
 * once, and running out of sources also ends in a LicenseException.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConfig;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Licensing Chain is responsible for determining the rightful licensing.
 *
 */
public final class LicenseChain implements LicenseSource {

    private static int SOURCE_FILE_ID = 0;
    private static int SOURCE_SERVER_ID = 1;
    private static int SOURCE_MYJREBEL_ID = 2;

    private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

    /**
     * A LinkedHashSet keeps insertion order and ignores a second add of the same instance, so the
     * preferred source appears once, at the front.
     */
    private LinkedHashSet<LicenseSource> sources = new LinkedHashSet<LicenseSource>();

    private LicenseServerSource serverSource;
    private MyJRebelSource myJRebelSource;

    public LicenseChain(LicenseSource licenseFileSource) {
        Map<Integer, LicenseSource> configMap = new HashMap<Integer, LicenseSource>();
        LicenseFileSource fileSource = new LicenseFileSource();
        serverSource = new LicenseServerSource(true);
        myJRebelSource = new MyJRebelSource();
        configMap.put(SOURCE_FILE_ID, fileSource);
        configMap.put(SOURCE_SERVER_ID, serverSource);
        configMap.put(SOURCE_MYJREBEL_ID, myJRebelSource);
        // Example: preferred id 0 gives the order file, server, MyJRebel; id 2 gives MyJRebel,
        // server, file.
        sources.add(configMap.get(RebelConfig.getPreferredLicenseSource()));
        sources.add(serverSource);
        sources.add(fileSource);
        sources.add(myJRebelSource);
    }

    /**
     * The chain works as follows - at first try the configured preferred source,
     * then the License Server, the license file and finally myJRebel.
     */
    @Override
    public final License acquireLicense() throws LicenseException {

        for (LicenseSource source : sources) {
            License l = source.acquireLicense();
            if (l != null) {
                return l;
            }
            LOG.info(" --> This licensing source didn't find valid licensing");
        }

        LOG.warn("All licenses sources have failed!");

        throw new LicenseException("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND");
    }

    private boolean isAnySourceAvailable() {
        if (myJRebelSource.isAvailable()) {
            return true;
        } else if (LicenseServerSource.isConfigured()) {
            return true;
        }
        return false;
    }
}
