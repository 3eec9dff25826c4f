/*
 * Defines the licensing operations the IDE client calls: going offline or online, reserving a
 * seat, activating or validating a license token or file, and reading the licensing and pending
 * status. It also holds the plumbing the concrete backends share. Subclasses wrap each backend
 * call in an ActivationAction and hand it to doActivationAction, doActivationActionWithException
 * or doValidationAction, which turn the license or ActivationException into an Either with a
 * message on the left or the license on the right. The activation helpers, but not the validation
 * one, notify a static listener list with a LicensingStatus, so registered listeners hear the
 * activation outcomes of every instance in the process. extractMessage and the other helpers turn
 * fault codes into user-facing text.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class JRebelLicensing {

    public abstract void goOffline() throws ActivationException;
    public abstract void goOffline(int days) throws ActivationException;
    public abstract void goOnline() throws ActivationException;
    public abstract void reserveSeat() throws ActivationException;

    public abstract Either<String, SDKLicenseInfo> activateLicenseToken(String licenseToken);
    public abstract Either<String, SDKLicenseInfo> activateLicenseToken(String licenseToken, String email);
    public abstract Either<String, SDKLicenseInfo> activateLicenseTokenWithException(String licenseToken, String email) throws ActivationException;
    public abstract Either<String, SDKLicenseInfo> validateLicenseToken(String licenseToken);
    public abstract Either<String, SDKLicenseInfo> activateLicenseFile(File licenseFile);
    public abstract Either<String, SDKLicenseInfo> validateLicenseFile(File licenseFile);
    public abstract LicensingStatus getLicensingStatus();
    public abstract LicensingStatus getLicensingStatusWithActivationException() throws ActivationException;
    public abstract PendingStatus getPendingStatus() throws ActivationException;

    /**
     * One backend call that takes a token, file or URL and returns license info. The three
     * do*Action helpers differ only in how they treat its result and its exception.
     */
    protected interface ActivationAction<T> {
        SDKLicenseInfo activate(T licenseInput) throws ActivationException;
    }

    /**
     * Status messages that subclasses put into a LicensingStatus when the current license is
     * expired, or absent or invalid.
     */
    protected static final String MSG_LICENSE_EXPIRED = "Your JRebel license has expired!";
    protected static final String MSG_NO_VALID_LICENSE = "You do not have a valid license!";


    protected final JRebelConfiguration config;
    /**
     * The command-line subclass forwards this to the agent as the rebel.env.ide system property on
     * every licensing command.
     */
    protected String ideId;

    /**
     * Static, so it is one list for the whole process. Copy-on-write lets notification iterate a
     * snapshot while listeners are added or removed from other threads.
     */
    private static final CopyOnWriteArrayList<ActivationFinishedListener> activationFinishedListeners =
            new CopyOnWriteArrayList<ActivationFinishedListener>();

    /**
     * Told the outcome of each activation (a licence file, a token), valid or not.
     */
    public interface ActivationFinishedListener {
        void onActivationFinished(LicensingStatus licensingStatus);
    }

    public JRebelLicensing(JRebelConfiguration config, String ideId) {
        this.config = config;
        this.ideId = ideId;
    }

    /**
     * Order of precedence: a non-null fault string is returned as is. Otherwise codes 1 to 11 get
     * fixed texts. Otherwise an expired trial gets the trial message. Anything else gets the
     * generic text, e.g. code 40 with no license info gives "Error(40) occured: " followed by the
     * fault string.
     */
    public String extractMessage(ActivationException e) {
        if (e.getFaultString() != null) {
            return e.getFaultString();
        }

        switch (e.getFaultCode()) {
        case 1: return "Error saving temproary file";
        case 2: return "Error saving license file";
        case 3: return "Invalid license";
        case 4: return "Error saving properties file";
        case 5: return "Error connecting to license server";
        case 6: return "License server not configured?";
        case 7: return "Invalid license code";
        case 8: return "Unable to connect to myJRebel";
        case 9: return "The license has expired";
        case 10: return "The myJRebel license has been activated too many times, please contact support";
        case 11: return "The provided License file does not exist or is unreadable";
        default:
            // license source 5 is a trial license; report when it has run out
            if (e.getLicenseInfo() != null && e.getLicenseInfo().getLicenseSource() == 5) {
                // Compares the license's end date with the current time. A trial that is still
                // running falls through to the generic text.
                if (e.getLicenseInfo().getValidUntil().before(Calendar.getInstance())) {
                    return "You have already used up your 14-day JRebel trial period. To extend the period, please contact sales@vendor.example";
                }
            }
            return "Error(" + e.getFaultCode() + ") occured: " + e.getFaultString();
        }
    }

    /**
     * Drops the " License server connection failed." that the licensing appends to a message
     * with its own reason; a message that is only that text stays.
     */
    public static String removeUnnecessarySuffix(String errorMessage) {
        // Example: "Seat expired. License server connection failed." becomes "Seat expired.". A
        // message that is exactly this suffix is returned unchanged, so the result is never
        // emptied.
        final String unnecessarySuffix = " License server connection failed.";
        if (errorMessage == null) {
            return null;
        }
        if (!errorMessage.equals(unnecessarySuffix)
                && errorMessage.endsWith(unnecessarySuffix)) {
            return errorMessage.substring(0, errorMessage.length() - unnecessarySuffix.length());
        }
        return errorMessage;
    }

    /**
     * Fault 21 gets a fixed text. Every other code returns the raw fault string, with no fallback
     * table as in extractMessage, so the result can be null.
     */
    protected static String getActivationExceptionFaultString(ActivationException e) {
        if (e.getFaultCode() == 21) {
            return "Cannot reactivate JRebel with an active offline seat.";
        } else {
            return e.getFaultString();
        }
    }

    /**
     * Null means no explicit override has been set, so isUsingNetworkProxy reads the client
     * settings on each call.
     */
    private Boolean usingNetworkProxy = null;

    /**
     * Whether a trial can be registered online through this licensing. These backends register no
     * trials, so the IDE offers the trial registration web page instead.
     */
    public boolean isTrialRegistrationAvailable() {
        return false;
    }

    /**
     * Whether the IDE found a trial used here before; the given default when it can't tell.
     */
    public boolean isTrialFootprintDetected(boolean defaultValue) {
        // A null answer means the adapter can't tell, which is the only case where the caller's
        // default is used.
        Boolean detected = JRebelClientAdapter.getInstance().hasTrialFootstep();
        return detected == null ? defaultValue : detected.booleanValue();
    }

    @Deprecated
    public void setUsingNetworkProxy(boolean useNetworkProxy) {
        this.usingNetworkProxy  = useNetworkProxy;
    }

    public boolean isUsingNetworkProxy() {
        // An explicit value from the deprecated setter takes precedence over the client settings.
        if (usingNetworkProxy != null) {
            return usingNetworkProxy;
        }
        else {
            return JRebelClientAdapter.getInstance().getClientSettings().isUsingNetworkProxyForLicensing();
        }
    }

    /**
     * Each getter's value is put as is; HashMap accepts null values, so a missing uid, email or
     * name still appears as a key with a null value. The two validity dates are optional and sent
     * as epoch milliseconds only when present.
     */
    public Map<String,String> getAdditionalHeadersForRemotingRequest(SDKLicenseInfo licenseInfo, String ide) {
        Map<String,String> ret = new HashMap<String,String>();
        ret.put("x-rebel-uid", licenseInfo.getUid());
        ret.put("x-rebel-inst-id", licenseInfo.getGuid());
        ret.put("x-rebel-email", licenseInfo.getEMail());
        ret.put("x-rebel-rl-ide", ide);
        ret.put("x-rebel-rl-source", String.valueOf(licenseInfo.getLicenseSource()));
        ret.put("x-rebel-rl-type", String.valueOf(licenseInfo.getLicenseType()));
        ret.put("x-rebel-rl-name", licenseInfo.getLicenseeName());
        ret.put("x-rebel-rl-org", licenseInfo.getLicenseeOrganization());
        ret.put("x-rebel-rl-orderid", licenseInfo.getOrderId());
        if (licenseInfo.getValidFrom() != null) {
            ret.put("x-rebel-rl-validfrom", String.valueOf(licenseInfo.getValidFrom().getTimeInMillis()));
        }
        if (licenseInfo.getValidUntil() != null) {
            ret.put("x-rebel-rl-validuntil", String.valueOf(licenseInfo.getValidUntil().getTimeInMillis()));
        }
        return ret;
    }

    /**
     * A valid license runs the activation hook, then notifies listeners, then returns Right. An
     * invalid license notifies listeners and returns Left "Not a valid license". An
     * ActivationException is logged, reported to listeners as an exception status, and returned as
     * Left with extractMessage text, so it never escapes.
     */
    protected <T> Either<String, SDKLicenseInfo> doActivationAction(
        ActivationAction<T> action,
        T licenseInput) {
        try {
            SDKLicenseInfo license = action.activate(licenseInput);
            if (license.isValid()) {
                fireActivationEvent();
                notifyActivationFinishedListeners(new LicensingStatus(license, null));
                return Either.<String, SDKLicenseInfo>right(license);
            } else {
                notifyActivationFinishedListeners(new LicensingStatus(license, "Not a valid license"));
                return Either.<String, SDKLicenseInfo>left("Not a valid license");
            }
        } catch (ActivationException e) {
            JRebelClientAdapter.getInstance().error(e);
            notifyActivationFinishedListeners(new LicensingStatus(e));
            return Either.<String, SDKLicenseInfo>left(extractMessage(e));
        }
    }

    /**
     * Same outcomes as doActivationAction, except that an ActivationException is reported to
     * listeners and then rethrown unlogged. The caller gets the raw exception rather than
     * extractMessage text.
     */
    protected <T> Either<String, SDKLicenseInfo> doActivationActionWithException(
        ActivationAction<T> action,
        T licenseInput) throws ActivationException {
        SDKLicenseInfo license;
        try {
            license = action.activate(licenseInput);
        } catch (ActivationException e) {
            notifyActivationFinishedListeners(new LicensingStatus(e));
            throw e;
        }
        if (license.isValid()) {
            fireActivationEvent();
            notifyActivationFinishedListeners(new LicensingStatus(license, null));
            return Either.<String, SDKLicenseInfo>right(license);
        } else {
            notifyActivationFinishedListeners(new LicensingStatus(license, "Not a valid license"));
            return Either.<String, SDKLicenseInfo>left("Not a valid license");
        }
    }

    /**
     * Hook that does nothing by default. It runs only after a valid activation, and before the
     * listeners are notified.
     */
    protected void fireActivationEvent() {
    }

    /**
     * Maps results like doActivationAction, but runs no hook and notifies no listeners, so
     * checking a token or file has no side effects here.
     */
    protected <T> Either<String, SDKLicenseInfo> doValidationAction(
        ActivationAction<T> action,
        T licenseInput) {
        try {
            SDKLicenseInfo license = action.activate(licenseInput);
            if (license.isValid()) {
                return Either.<String, SDKLicenseInfo>right(license);
            } else {
                return Either.<String, SDKLicenseInfo>left("Not a valid license");
            }
        } catch (ActivationException e) {
            JRebelClientAdapter.getInstance().error(e);
            return Either.<String, SDKLicenseInfo>left(extractMessage(e));
        }
    }

    /**
     * Listeners are walked over a snapshot; one that throws is logged and the rest still run.
     */
    private static void notifyActivationFinishedListeners(LicensingStatus licensingStatus) {
        // Every listener receives the same LicensingStatus instance, in registration order.
        for (ActivationFinishedListener listener : activationFinishedListeners) {
            try {
                listener.onActivationFinished(licensingStatus);
            } catch (Exception e) {
                JRebelClientAdapter.getInstance().error(e);
            }
        }
    }

    public static void addActivationFinishedListener(ActivationFinishedListener listener) {
        // addIfAbsent keeps a listener instance registered at most once, however often it is
        // added.
        activationFinishedListeners.addIfAbsent(listener);
    }

    public static void removeActivationFinishedListener(ActivationFinishedListener listener) {
        activationFinishedListeners.remove(listener);
    }
}
