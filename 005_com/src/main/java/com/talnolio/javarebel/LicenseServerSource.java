/*
 * Gets a license from a configured license server through LeaseManager. When no server URL is
 * configured it returns null, so a chain moves on. In greedy mode it asks the manager for a lease
 * and returns null when none is granted; otherwise it uses a stored offline lease if there is one,
 * or else activates with the server. A LicenseException is not thrown but returned inside a
 * ServerLicense that carries the error, while other exceptions are logged with their causes and
 * rethrown as a LicenseException.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConfig;
import com.talnolio.licensing.ServerLicenseType;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * License source backed by a license server.
 */
public final class LicenseServerSource implements LicenseSource {

    private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");
    /**
     * Chosen at construction and fixed afterwards; LicenseChain passes true.
     */
    private final boolean greedy;

    /**
     * Message of the last unexpected failure, set just before it is rethrown; it stays null until
     * then.
     */
    private String lastError;

    public LicenseServerSource(boolean greedy) {
        this.greedy = greedy;
    }

    @Override
    public final License acquireLicense() throws LicenseException {
        LOG.info("Trying licenseServer licensing .., greedy: {}", greedy);
        // If disbled, skip Serverlease initialisation:
        if (!isConfigured()) {
            return null;
        }
        try {
            LeaseManager manager = LeaseManager.getInstance();
            if (greedy) {
                return acquireGreedy(manager);
            } else {
                return acquireStandard(manager);
            }
        } catch (LicenseException e) {
            // The failed license is non-null, so a chain that stops at the first non-null result
            // stops here, and the caller sees the error through the license.
            ServerLicense failedLicense = new ServerLicense();
            failedLicense.setError(e);
            return failedLicense;
        } catch (Exception e) {
            String errorMsg = "RXhjZXB0aW9uIG9jY3VycmVkIHdoaWxlIGluaXRpYWxpemluZyBsaWNlbnNlIHNlcnZlciBsaWNlbnNpbmc6IA==";
            LOG.error(new StringBuilder().append(new String(Base64.decodeBase64(errorMsg))).append(describeThrowable(e)).toString());
            Throwable t = e;
            // Logs each nested cause down to the root, one line per cause.
            while (t.getCause() != null) {
                t = t.getCause();
                LOG.error("Cause: " + describeThrowable(t));
            }
            lastError = e.getMessage();
            throw new LicenseException(lastError, e);
        }
    }

    /**
     * Falls back to the class name when the message is null, so a log line is never just the
     * prefix.
     */
    private static String describeThrowable(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    public static boolean isConfigured() {
        return RebelConfig.getLicenseServerUrl() != null;
    }

    private static License acquireGreedy(LeaseManager manager) {
        ServerLease lease = manager.acquireLease();
        if (lease != null) {
            License licenseAccessor = LicenseFactory.fromLease(lease);
            LOG.info("Successfully started with licenseServer licensing.");
            return licenseAccessor;
        } else {
            // let's try the next guy
            return null;
        }
    }

    private static License acquireStandard(LeaseManager manager) throws LicenseException {
        ServerLease lease = manager.loadOfflineLease();

        if (lease != null) {
            License licenseAccessor = LicenseFactory.fromLease(lease);
            LOG.info("Successfully started with licenseServer licensing.");
            return licenseAccessor;
        }

        // Reached only when no offline lease is stored; the company comes from the server reply,
        // and the type is always ENTERPRISE.
        ServerResponse.LicenseTypeResponse response = manager.activate();
        LOG.info("Successfully started with licenseServer licensing.");
        ServerLicense licenseAccessor = new ServerLicense();
        licenseAccessor.setLicenseType(LicenceType.ENTERPRISE);
        licenseAccessor.setCompany(response.company);
        // An explicit licenseType from the server wins. Otherwise a groupType of "managed" maps
        // to LS_MANAGED, and any other non-null pool type maps to LS_FLOATING. With neither
        // present the code is -1.
        licenseAccessor.setLicenseTypeCode(response.licenseType != null ?
                response.licenseType.intValue() :
                response.groupType != null ?
                        ("managed".equals(response.groupType) ?
                                ServerLicenseType.LS_MANAGED.getCode() :
                                ServerLicenseType.LS_FLOATING.getCode()).intValue() :
                        -1);
        return licenseAccessor;
    }

    public final String getLastError() {
        return this.lastError;
    }
}
