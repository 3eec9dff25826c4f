/*
 * Keeps licensing state as string and byte entries in a preferences store rooted in the preferred
 * metadata directory. This covers the license server lease, the MyJRebel subscription token with
 * its signature and details, the auth token, evaluation data, installation GUID, activation
 * timestamp and license server type. Every member is static and shares that one store. Lease and
 * subscription writes go through store.run with a PreferencesOperation, while single values are
 * put directly. loadLease reads back what saveLease writes, and clearLease removes those keys so a
 * later loadLease returns null.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.licensing.ServerLicenseType;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.prefs.BackingStoreException;

import org.zeroturnaround.bundled.org.apache.commons.lang.StringUtils;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation;

/**
 * License Preferences
 */
public final class LicensePreferences {

    private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

    /**
     * Created once when the class loads; every method below reads and writes through it.
     */
    private static final Preferences store = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());

    private static final String PREFS_NODE_PATH  = "/jrebel";

    /**
     * Keys for the MyJRebel subscription and the auth token; clearSubscription removes only the
     * subscription ones.
     */
    private static final String AUTH_TOKEN_KEY = "jr_authentication_token";
    private static final String SUBSCRIPTION_TOKEN_KEY = "jr_subscription_token";
    private static final String SUBSCRIPTION_TOKEN_SIGNATURE_KEY = "jr_subscription_token_signature";
    private static final String SUBSCRIPTION_TOKEN_OWNER_KEY = "jr_subscription_token_owner";
    private static final String SUBSCRIPTION_TOKEN_PRODUCT_END_KEY = "jr_subscription_token_product_end";
    private static final String SUBSCRIPTION_TOKEN_PRODUCT_DESCRIPTION_KEY = "jr_subscription_token_product_description";
    private static final String SUBSCRIPTION_TOKEN_STATS_MODE_KEY ="jr_subscription_token_statistics_reporting_mode";

    // Floating lease:
    private static final String LEASE_ID_KEY = "lease_id";
    private static final String LICENSE_TYPE_KEY = "license_type";
    private static final String ORDER_ID_KEY = "order_id";
    private static final String LEASE_VALID_FROM_KEY = "lease_valid_from";
    private static final String LEASE_VALID_UNTIL_KEY = "lease_valid_until";
    private static final String LEASE_CLIENT_RANDOMNESS_KEY = "lease_client_randomness";
    private static final String LEASE_SERVER_RANDOMNESS_KEY = "lease_server_randomness";
    private static final String LEASE_SIGNATURE_KEY = "lease_signature";
    private static final String LEASE_COMPANY_KEY = "lease_license_company";
    private static final String LEASE_SERVER_GUID_KEY = "lease_server_guid";
    private static final String LEASE_SERVER_VERSION_KEY = "lease_server_version";
    private static final String LEASE_ZERO_IDS_KEY = "lease_zero_ids";
    private static final String LEASE_SEATPOOL_TYPE_KEY = "lease_seatpool_type";
    private static final String LEASE_IS_EVALUATION_KEY = "lease_is_evaluation_license";
    /**
     * Validity of the license behind the lease, kept apart from the lease's own validity; either
     * may be absent.
     */
    private static final String LICENSE_VALID_FROM_KEY = "license_valid_from";
    private static final String LICENSE_VALID_UNTIL_KEY = "license_valid_until";


    private static String LS_LICENSE_TYPE_KEY = "rebel.license.server.license.type";

    private static String FIRST_INSTALL_TIMESTAMP_KEY = "rebel.first.install.timestamp";

    /**
     * Stored both in the metadata store and in JDK user preferences by saveInstallationGuid.
     */
    private static String INSTALLATION_GUID_KEY = "jr_installation_guid";
    private static String ACTIVATION_TIMESTAMP_KEY = "activationTimestamp";
    private static final String EVAL_STRING_KEY = "evalString";
    private static final String MESSAGE_TO_USER_KEY = "messageToUser";

    /**
     * Rebuilds a ServerLease from stored strings, or returns null when no lease id is stored.
     * Missing values fall back to defaults: an empty randomness string, null text fields, and
     * false for the evaluation flag, since Boolean.valueOf of null is false.
     */
    public static ServerLease loadLease() {
        long leaseId = Long.valueOf(store.get(LEASE_ID_KEY, "-1"));
        if (leaseId == -1) {
            return null;
        }
        // The lease validity always yields a calendar, placed at the epoch when its key is
        // missing.
        long validFromMillis = Long.valueOf(store.get(LEASE_VALID_FROM_KEY, "0"));
        long validUntilMillis = Long.valueOf(store.get(LEASE_VALID_UNTIL_KEY, "0"));
        String licenseCompany = store.get(LEASE_COMPANY_KEY, null);
        String clientRandomness = store.get(LEASE_CLIENT_RANDOMNESS_KEY, "");
        String serverRandomness = store.get(LEASE_SERVER_RANDOMNESS_KEY, "");

        // The signature is kept as bytes rather than text, and a missing one reads as an empty
        // array.
        byte[] leaseSignature = store.getBytes(LEASE_SIGNATURE_KEY, new byte[0]);

        // A stored type of -1, or no stored type, is read as LS_FLOATING, so leases saved without
        // a type still load as floating ones.
        int licenseType = Integer.valueOf(store.get(LICENSE_TYPE_KEY, "-1"));
        if (licenseType == -1) {
            licenseType = ServerLicenseType.LS_FLOATING.getCode();
        }
        String orderId = store.get(ORDER_ID_KEY, null);
        String leaseServerGuid = store.get(LEASE_SERVER_GUID_KEY, null);
        String leaseServerVersion = store.get(LEASE_SERVER_VERSION_KEY, null);
        List<String> zeroIds;
        // saveLease stores the ids joined by commas, so "a,b" reads back as [a, b]; a blank or
        // missing value becomes an empty list.
        String zeroIdsStr = store.get(LEASE_ZERO_IDS_KEY);
        if (StringUtils.isBlank(zeroIdsStr)) {
            zeroIds = Collections.emptyList();
        } else {
            zeroIds = Arrays.asList(zeroIdsStr.split(","));
        }
        String seatPoolType = store.get(LEASE_SEATPOOL_TYPE_KEY);
        boolean isEvaluation = Boolean.valueOf(store.get(LEASE_IS_EVALUATION_KEY));

        String licenseValidFrom = store.get(LICENSE_VALID_FROM_KEY);
        String licenseValidUntil = store.get(LICENSE_VALID_UNTIL_KEY);

        // The license validity range is optional: missing keys give null calendars, which matches
        // toMillisString writing null for a null calendar.
        Calendar licenseValidFromCal = (licenseValidFrom == null) ? null : DateConverter.toCalendar(Long.parseLong(licenseValidFrom));
        Calendar licenseValidUntilCal = (licenseValidUntil == null) ? null : DateConverter.toCalendar(Long.parseLong(licenseValidUntil));

        Calendar validFromCal = DateConverter.toCalendar(validFromMillis);
        Calendar validUntilCal = DateConverter.toCalendar(validUntilMillis);

        return new ServerLease.Builder()
                .leaseId(leaseId)
                .clientRandomness(clientRandomness)
                .serverRandomness(serverRandomness)
                .signature(leaseSignature)
                .company(licenseCompany)
                .licenseType(licenseType)
                .orderId(orderId)
                .validFrom(validFromCal)
                .validUntil(validUntilCal)
                .serverGuid(leaseServerGuid)
                .serverVersion(leaseServerVersion)
                .zeroIds(zeroIds)
                .seatPoolType(seatPoolType)
                .evaluation(isEvaluation)
                .licenseValidFrom(licenseValidFromCal)
                .licenseValidUntil(licenseValidUntilCal)
                .build();
    }

    /**
     * Writes every lease field inside one store.run call, where the operation's parameter shadows
     * the static store. The lease id and both lease validity calendars are dereferenced here, so
     * they must be non-null. An empty or null zero-id list is stored as null, which loadLease
     * reads back as an empty list.
     */
    public static void saveLease(final ServerLease lease) {
        store.run(new PreferencesOperation() {
            @Override
            public void execute(PreferencesMap store) {
                store.put(LEASE_ID_KEY, String.valueOf(lease.getLeaseId().longValue()));
                store.put(LEASE_VALID_FROM_KEY, String.valueOf(lease.getValidFrom().getTimeInMillis()));
                store.put(LEASE_VALID_UNTIL_KEY, String.valueOf(lease.getValidUntil().getTimeInMillis()));
                store.put(LEASE_CLIENT_RANDOMNESS_KEY, lease.getClientRandomness());
                store.put(LEASE_SERVER_RANDOMNESS_KEY, lease.getServerRandomness());
                store.put(LEASE_COMPANY_KEY, lease.getCompany());
                store.put(LICENSE_TYPE_KEY, String.valueOf(lease.getLicenseType()));
                store.put(ORDER_ID_KEY, lease.getOrderId());
                store.put(LEASE_SERVER_GUID_KEY, lease.getServerGuid());
                store.put(LEASE_SERVER_VERSION_KEY, lease.getServerVersion());
                store.put(LEASE_ZERO_IDS_KEY, (isEmptyList(lease.getZeroIds())) ? null : StringUtils.join(lease.getZeroIds(), ","));
                store.put(LEASE_SEATPOOL_TYPE_KEY, lease.getSeatPoolType());
                store.put(LEASE_IS_EVALUATION_KEY, String.valueOf(lease.isEvaluation()));
                store.put(LICENSE_VALID_FROM_KEY, toMillisString(lease.getLicenseValidFrom()));
                store.put(LICENSE_VALID_UNTIL_KEY, toMillisString(lease.getLicenseValidUntil()));
                // The signature is written with putBytes, matching getBytes in loadLease.
                store.putBytes(LEASE_SIGNATURE_KEY, lease.getSignature());
            }
        });
        LOG.info("Lease successfully persisted.");
    }

    /**
     * Turns a calendar into its epoch millis as text, passing null through so optional license
     * dates stay absent.
     */
    private static String toMillisString(Calendar c) {
        if (c == null) {
            return null;
        }
        return String.valueOf(c.getTimeInMillis());
    }

    private static boolean isEmptyList(List<String> zeroIds) {
        return zeroIds == null || zeroIds.isEmpty();
    }

    /**
     * Removes each key that saveLease writes, including the lease id, so loadLease returns null
     * afterwards.
     */
    public static void clearLease() {
        store.run(new PreferencesOperation() {
            @Override
            public void execute(PreferencesMap store) {
                store.remove(LEASE_ID_KEY);
                store.remove(LEASE_VALID_FROM_KEY);
                store.remove(LEASE_VALID_UNTIL_KEY);
                store.remove(LEASE_CLIENT_RANDOMNESS_KEY);
                store.remove(LEASE_SERVER_RANDOMNESS_KEY);
                store.remove(LEASE_COMPANY_KEY);
                store.remove(LEASE_SIGNATURE_KEY);
                store.remove(LICENSE_TYPE_KEY);
                store.remove(ORDER_ID_KEY);
                store.remove(LEASE_SERVER_GUID_KEY);
                store.remove(LEASE_SERVER_VERSION_KEY);
                store.remove(LEASE_ZERO_IDS_KEY);
                store.remove(LEASE_SEATPOOL_TYPE_KEY);
                store.remove(LICENSE_VALID_FROM_KEY);
                store.remove(LICENSE_VALID_UNTIL_KEY);
                store.remove(LEASE_IS_EVALUATION_KEY);
            }
        });
        LOG.info("Lease information removed.");
    }

    /**
     * Returns null when no evaluation data is stored.
     */
    public static String loadEvalData() {
        String evalString = store.get(EVAL_STRING_KEY, null);
        LOG.trace("Evaluation data: {}", evalString);
        return evalString;
    }

    /**
     * Writes the GUID to the metadata store and also to the JDK user preferences, under a node
     * named by the same key.
     */
    public static void saveInstallationGuid(String newGuid) {
        LOG.trace("Replace installation GUID: {}", newGuid);

        store.put(INSTALLATION_GUID_KEY, newGuid);

        java.util.prefs.Preferences.userRoot()
                .node(INSTALLATION_GUID_KEY)
                .put(INSTALLATION_GUID_KEY, newGuid);
    }

    /**
     * Writes the evaluation string to the metadata store and also to the JDK user preferences node
     * "/jrebel"; loadEvalData reads only from the metadata store.
     */
    public static void saveEvalData(String data) {
        store.put(EVAL_STRING_KEY, data);

        java.util.prefs.Preferences.userRoot()
                .node(PREFS_NODE_PATH)
                .put(EVAL_STRING_KEY, data);
    }

    /**
     * Stored as bytes under its own key and read back by loadAuthToken; neither clearSubscription
     * nor clearLease removes it.
     */
    public static void saveAuthToken(byte[] bytes) {
        store.putBytes(AUTH_TOKEN_KEY, bytes);
    }

    /**
     * Stores the signed payload, its signature, owner, description and reporting mode in one
     * store.run call. The message to the user is removed when the token has none, so an older
     * message does not remain. The product end is written only when present; otherwise any value
     * stored before is left as it is.
     */
    public static void saveSubscription(final SubscriptionToken token) {
        store.run(new PreferencesOperation() {
            @Override
            public void execute(PreferencesMap store) {
                store.put(SUBSCRIPTION_TOKEN_KEY, token.getSignedPayload());
                store.putBytes(SUBSCRIPTION_TOKEN_SIGNATURE_KEY, token.getSignature());
                store.put(SUBSCRIPTION_TOKEN_OWNER_KEY, token.getCustomerName());

                store.put(SUBSCRIPTION_TOKEN_PRODUCT_DESCRIPTION_KEY, token.getProductDescription());
                store.put(SUBSCRIPTION_TOKEN_STATS_MODE_KEY, token.getStatisticsReportingMode());

                String messageToUser = token.getMessageToUser();
                if (messageToUser != null) {
                    store.put(MESSAGE_TO_USER_KEY, token.getMessageToUser());
                } else {
                    store.remove(MESSAGE_TO_USER_KEY);
                }

                if (token.getProductEndMillis() != null) {
                    store.put(SUBSCRIPTION_TOKEN_PRODUCT_END_KEY,
                            String.valueOf(token.getProductEndMillis().longValue()));
                }
            }
        });
        LOG.info("New subscription token persisted");
    }

    /**
     * Returns the signed payload text written by saveSubscription, or null when none is stored;
     * the signature is read separately by loadSubscriptionSignature.
     */
    public static String loadSubscriptionToken() {
        return store.get(SUBSCRIPTION_TOKEN_KEY, null);
    }

    public static String loadSubscriptionDescription() {
        return store.get(SUBSCRIPTION_TOKEN_PRODUCT_DESCRIPTION_KEY, null);
    }

    public static byte[] loadSubscriptionSignature() {
        return store.getBytes(SUBSCRIPTION_TOKEN_SIGNATURE_KEY);
    }

    public static byte[] loadAuthToken() {
        return store.getBytes(AUTH_TOKEN_KEY);
    }

    public static String loadSubscriptionOwner() {
        return store.get(SUBSCRIPTION_TOKEN_OWNER_KEY, null);
    }

    private static String loadStatisticsReportingMode() {
        return store.get(SUBSCRIPTION_TOKEN_STATS_MODE_KEY, null);
    }

    /**
     * A missing key defaults to "0", and 0 maps to null, so a stored end of exactly 0 millis also
     * reads as no end.
     */
    public static Long loadProductEnd() {
        long productEndValue = Long.valueOf(store.get(SUBSCRIPTION_TOKEN_PRODUCT_END_KEY, "0"));
        Long productEnd = (productEndValue == 0) ? null : Long.valueOf(productEndValue);
        return productEnd;
    }

    public static String loadInstallationGuid() {
        return store.get(INSTALLATION_GUID_KEY);
    }

    private static String loadFirstInstallTimestamp() {
        return store.get(FIRST_INSTALL_TIMESTAMP_KEY);
    }

    private static byte[] loadInstallationGuidBytes() {
        return store.getBytes(INSTALLATION_GUID_KEY);
    }

    /**
     * Returns null after saveSubscription has stored a token without a message, because it removes
     * the key in that case.
     */
    public static String loadMessageToUser() {
        return store.get(MESSAGE_TO_USER_KEY, null);
    }

    /**
     * Removes the six subscription keys; the message to the user and the auth token are kept.
     */
    public static void clearSubscription() {
        store.run(new PreferencesOperation() {
            @Override
            public void execute(PreferencesMap prefs) {
                prefs.remove(SUBSCRIPTION_TOKEN_KEY);
                prefs.remove(SUBSCRIPTION_TOKEN_SIGNATURE_KEY);
                prefs.remove(SUBSCRIPTION_TOKEN_OWNER_KEY);
                prefs.remove(SUBSCRIPTION_TOKEN_PRODUCT_END_KEY);
                prefs.remove(SUBSCRIPTION_TOKEN_PRODUCT_DESCRIPTION_KEY);
                prefs.remove(SUBSCRIPTION_TOKEN_STATS_MODE_KEY);
            }
        });
    }

    @Deprecated
    private static void clearAll() {
        store.clear();
    }

    @Deprecated
    private static void clearInstallationGuid() throws BackingStoreException {
        java.util.prefs.Preferences.userRoot()
                .node(PREFS_NODE_PATH)
                .remove(INSTALLATION_GUID_KEY);
        store.remove(INSTALLATION_GUID_KEY);
    }

    /**
     * The timestamp is stored as given, with no parsing or format check.
     */
    public static void saveActivationTimestamp(String timestamp) {
        store.put(ACTIVATION_TIMESTAMP_KEY, timestamp);
    }

    public static String loadActivationTimestamp() {
        return store.get(ACTIVATION_TIMESTAMP_KEY);
    }

    /**
     * Ignores null and negative codes, and skips the write and its log line when the stored text
     * already matches. Example: with "2" stored, saving 2 does nothing, while saving 3 logs and
     * stores "3".
     */
    public static void saveLicenseServerType(Integer i) {
        if (i == null || i < 0) {
            return;
        }
        String oldI = store.get(LS_LICENSE_TYPE_KEY);
        String newI = Integer.toString(i);
        if (newI.equals(oldI)) {
            return;
        }
        LOG.info("Updating LS license type to " + newI);
        store.put(LS_LICENSE_TYPE_KEY, newI);
    }

    /**
     * Returns the code as stored text, as written by saveLicenseServerType.
     */
    public static String loadLicenseServerType() {
        return store.get(LS_LICENSE_TYPE_KEY);
    }
}
