/*
 * Holds the shared flow around license activation. Subclasses supply the online, offline, token,
 * file and trial operations. This base class wraps a single activation call in doActivationAction
 * or doActivationActionWithException, which turn the outcome into an Either of error message or
 * license info, report the resulting LicensingStatus to Watcher, strip a trailing
 * connection-failure phrase from error messages and notify the activation-finished listeners.
 * Those listeners are kept in one static list shared by every instance, so registering once covers
 * all licensing objects. Trial auto-activation checks the current status and the trial footstep
 * before calling registerTrial, and remoting requests get headers built from the license info.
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
    private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

    protected static final String TRIAL_API_URL = "https://headless.talnolio.com/public/api/registrations/add-jrebel-evaluation.php";
    protected static final String MSG_LICENSE_EXPIRED = "Your JRebel license has expired!";
    protected static final String MSG_NO_VALID_LICENSE = "You do not have a valid license!";

    protected String ideId;
    /**
     * Null means no explicit setting, so isUsingNetworkProxy falls back to the client settings.
     */
    private Boolean usingNetworkProxy = null;
    protected final JRebelConfiguration config;

    /**
     * Copy-on-write, so notification can iterate while other threads add or remove listeners,
     * without any locking here.
     */
    private static final CopyOnWriteArrayList<ActivationFinishedListener> activationFinishedListeners =
            new CopyOnWriteArrayList<ActivationFinishedListener>();

    public static interface ActivationFinishedListener {
        public void onActivationFinished(LicensingStatus licensingStatus);
    }

    public JRebelLicensing(final JRebelConfiguration config, final String ideId) {
        this.config = config;
        this.ideId = ideId;
    }

    /**
     * Return our encapsulation of last activation information.
     */
    public abstract LicensingStatus getLicensingStatus();

    /**
     * Like getLicensingStatus(), but only considers status that refers to actual (online) activations.
     */
    public abstract LicensingStatus getActivationStatus();

    //
    // License activation methods
    //
    public abstract void goOffline() throws ActivationException;
    public abstract void goOffline(int days) throws ActivationException;

    public abstract LicensingStatus reserveSeat() throws ActivationException;
    public abstract void goOnline() throws ActivationException;

    //
    // Activation methods (simple "Either" result)
    //
    public abstract Either<String, SDKLicenseInfo> activateLicenseToken(String licenseToken, String activatedFrom);
    public abstract Either<String, SDKLicenseInfo> activateLicenseTokenWithException(String licenseToken, String activatedFrom) throws ActivationException;
    public abstract Either<String, SDKLicenseInfo> activateLicenseFile(File licenseFile);

    //
    // Trial activation methods
    //
    public abstract boolean isTrialRegistrationAvailable();
    public abstract Either<String, SDKLicenseInfo> registerTrial(TrialRegistrationFormData data);

    /**
     * Auto-activate trial if possible
     */
    public void autoActivateTrialIfPossible(TrialRegistrationFormData data) {
        // Nothing happens unless the form data passes its own validity check, and nothing happens
        // either if any sign of an earlier activation is found.
        if (data.isDataValidForRegistration()) {
            log.debug("Auto-activation data is available");
            LicensingStatus status = getLicensingStatus();
            if (!hasUserEverActivated(status)) {
                log.debug("Auto-activation applicable");

                // The guid of the license in the current status, if there is one, is passed into
                // the trial registration; otherwise the guid is set to null.
                String guid = ((status != null) && (status.license != null))?(status.license.getGuid()):(null);
                data.setGuid(guid);
                data.setAutoActivateTrial(true);

                log.debug("Auto-activating...");
                Either<String, SDKLicenseInfo> result = registerTrial(data);
                // Counts as successful only when registerTrial returned a right value whose
                // license is valid; the outcome is only logged and never returned to the caller.
                log.debug("Auto-activation " +
                        ((result.isRight() && result.getRight().isValid())?"successful":"failed"));
            }
        }
    }

    /**
     * True if the status has a valid license type, reports a license server connection failure, is
     * still loading, or a trial footstep is detected. An unknown footstep (null) counts as
     * detected here, so when in doubt auto-activation is skipped.
     */
    public boolean hasUserEverActivated(LicensingStatus status) {
        return (status.hasValidLicenseType() ||
                status.isLicenseServerConnectionFailure() ||
                status.isLoading() || isTrialFootstepDetected(true));
    }

    public abstract Boolean isTrialFootstepDetected();
    /**
     * Maps the three-state abstract check to a boolean, returning defaultValue when the subclass
     * answers null.
     */
    public boolean isTrialFootstepDetected(boolean defaultValue) {
        Boolean tempValue = isTrialFootstepDetected();
        if (tempValue == null) {
            return defaultValue;
        } else {
            return tempValue.booleanValue();
        }
    }

    public abstract Calendar getFoundTrialLicenseEndDate();

    public String extractMessage(ActivationException e) {
        String s = getActivationExceptionFaultString(e);
        return s;
    }

    /**
     * Deprecated. Information is obtained from the environment now.
     */
    @Deprecated
    public void setUsingNetworkProxy(boolean usingNetworkProxy) {
        this.usingNetworkProxy = usingNetworkProxy;
    }

    /**
     * A value set through the deprecated setter takes priority; otherwise the client settings are
     * asked on every call.
     */
    public boolean isUsingNetworkProxy() {
        if (usingNetworkProxy != null) {
            return usingNetworkProxy;
        } else {
            return JRebelClientAdapter.getInstance().getClientSettings().isUsingNetworkProxyForLicensing();
        }
    }

    /**
     * Builds the remoting headers from license fields. Validity dates are sent as epoch
     * milliseconds and left out when null. The license server URL comes from the default
     * configuration, not from this instance's config.
     */
    public Map<String, String> getAdditionalHeadersForRemotingRequest(SDKLicenseInfo licenseInfo, String ide) {
        Map<String, String> ret = new HashMap<String, String>();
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
        ret.put("x-rebel-rl-lsurl", JRebelConfiguration.getDefault().licenseServerUrl().getValue());
        return ret;
    }


    protected static interface ActivationAction<T> {
        SDKLicenseInfo activate(T t) throws ActivationException;
    }
    /**
     * Runs the action and, when it returns normally, yields an Either. A valid license gives right
     * and fires the activation event. An invalid license gives left "Not a valid license". An
     * ActivationException gives left with its fault string. Watcher receives the status after
     * every run without an exception, but after an exception only when it is a
     * managed-license-pending one.
     */
    protected <T> Either<String, SDKLicenseInfo> doActivationAction(ActivationAction<T> action, T input) {
        Either<String, SDKLicenseInfo> either = null;
        LicensingStatus status = null;
        try {
            SDKLicenseInfo license = action.activate(input);
            if (license.isValid()) {
                fireActivationEvent();
                either = Either.right(license);
                status = new LicensingStatus(license, null);
            } else {
                either = Either.left("Not a valid license");
                status = new LicensingStatus(null, "Not a valid license");
            }
            Watcher.gotSomeLicensingStatus(status);
        } catch (ActivationException e) {
            either = Either.left(getActivationExceptionFaultString(e));
            status = new LicensingStatus(e);
            if (ActivationException.isManagedLicensePendingException(e)) {
                Watcher.gotSomeLicensingStatus(status);
            }
        } finally {
            // Both values are still unset only when something other than an ActivationException
            // escaped the try. A generic error is filled in so that listeners are still notified
            // once for this call, while that throwable keeps propagating.
            if (either == null || status == null) {
                either = Either.left("Internal licensing error");
                status = new LicensingStatus(null, "Internal licensing error");
            }
            either = fixMessage(either);
            notifyActivationFinishedListeners(status);
        }
        return either;
    }

    /**
     * Follows the same flow as doActivationAction, but an ActivationException is rethrown to the
     * caller after Watcher and the listeners have been handled, so no left message is returned in
     * that case.
     */
    protected <T> Either<String, SDKLicenseInfo> doActivationActionWithException(ActivationAction<T> action, T input) throws ActivationException {
        Either<String, SDKLicenseInfo> either = null;
        LicensingStatus status = null;
        try {
            SDKLicenseInfo license = action.activate(input);
            if (license.isValid()) {
                fireActivationEvent();
                either = Either.right(license);
                status = new LicensingStatus(license, null);
            } else {
                either = Either.left("Not a valid license");
                status = new LicensingStatus(null, "Not a valid license");
            }
            Watcher.gotSomeLicensingStatus(status);
        } catch (ActivationException e) {
            status = new LicensingStatus(e);
            if (ActivationException.isManagedLicensePendingException(e)) {
                Watcher.gotSomeLicensingStatus(status);
            }
            throw e;
        } finally {
            if (either == null || status == null) {
                either = Either.left("Internal licensing error");
                status = new LicensingStatus(null, "Internal licensing error");
            }
            either = fixMessage(either);
            notifyActivationFinishedListeners(status);
        }
        return either;
    }

    /**
     * Only left values are rewritten; right values and null pass through unchanged.
     */
    private Either<String, SDKLicenseInfo> fixMessage(Either<String, SDKLicenseInfo> either) {
        if (either == null) {
            return either;
        } else if (either.isLeft()) {
            // remove the connection failure suffix from the message
            return Either.left(removeUnnecessarySuffix(either.getLeft()));
        } else {
            return either;
        }
    }

    /**
     * Example: "Seat busy. License server connection failed." becomes "Seat busy.". A message that
     * is exactly the suffix, leading space included, is kept as it is so it does not turn into an
     * empty string. Null stays null.
     */
    public static String removeUnnecessarySuffix(String errorMessage) {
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
     * Fault code 21 is replaced by a fixed message; every other code returns the exception's own
     * fault string.
     */
    protected static String getActivationExceptionFaultString(ActivationException e) {
        if (e.getFaultCode() == 21) {
            return "Cannot reactivate JRebel with an active offline seat.";
        } else {
            return e.getFaultString();
        }
    }

    /**
     * Override in subclasses to update licensed status for various views, etc.
     */
    protected void fireActivationEvent() {
        // nothing by default
    }

    /**
     * Checks a license without the side effects of activation: there is no activation event, no
     * status and no listener notice. Watcher only gets a wakeup in finally, whatever the outcome.
     */
    protected <T> Either<String, SDKLicenseInfo> doValidationAction(ActivationAction<T> action, T input) {
        try {
            SDKLicenseInfo license = action.activate(input);
            if (license.isValid()) {
                return Either.right(license);
            } else {
                return Either.left("Not a valid license");
            }
        } catch (ActivationException e) {
            return Either.left(getActivationExceptionFaultString(e));
        } finally {
            Watcher.wakeup();
        }
    }

    /*
     * Activation finished listeners
     */

    private void notifyActivationFinishedListeners(final LicensingStatus licensingStatus) {
        // Each listener is called inside its own try, so a failing listener is logged and the
        // remaining ones still run.
        for (ActivationFinishedListener listener: activationFinishedListeners) {
            try {
                listener.onActivationFinished(licensingStatus);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    public static void addActivationFinishedListener(final ActivationFinishedListener listener) {
        log.info("addActivationFinishedListener " + listener);
        // addIfAbsent keeps the same listener from being registered twice, so it is notified only
        // once per activation.
        activationFinishedListeners.addIfAbsent(listener);
    }

    public static void removeActivationFinishedListener(final ActivationFinishedListener listener) {
        log.info("removeActivationFinishedListener " + listener);
        activationFinishedListeners.remove(listener);
    }
}
