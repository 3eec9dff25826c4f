/*
 * Holds one licensing check in final fields: license info, an error text with a matching
 * LicensingMessage, a pending activation status and a loading flag. The public constructors all
 * lead to one private constructor, which strips the error suffix through
 * JRebelLicensing.removeUnnecessarySuffix. The query methods derive validity, seat, trial and
 * connection-failure answers from the license source and from exact error texts set by
 * JRebelLicensingCLI. equals compares licenses field by field with validity dates at day
 * precision, so two statuses read on the same day with no other change compare equal.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.lang3.ObjectUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Complex status of current licensing situation.
 *
 *
 */
public class LicensingStatus {

    private static final long MS_PER_DAY = TimeUnit.DAYS.toMillis(1);
    public final Licensing.SDKLicenseInfo license;
    public final String error;
    /** The error as a message the IDE shows; null when there is no error. */
    public final LicensingMessage errorMessage;
    public final ActivationStatus activationStatus; // for the pending activation!

    private final boolean isLoading;

    public LicensingStatus(ActivationStatus pendingStatus) {
        // The status message becomes the error and the license is null, so such a status is never
        // valid.
        this(null, pendingStatus.getMessage(), pendingStatus, false);
    }

    public LicensingStatus(Licensing.SDKLicenseInfo license, String error) {
        this(license, error, null, false);
    }

    public LicensingStatus(Licensing.ActivationException ex) {
        // The exception's fault code and fault string become an ActivationStatus, with no license.
        this(new ActivationStatus(ex.getFaultCode(), JRebelLicensing.getActivationExceptionFaultString(ex)));
    }

    private LicensingStatus(Licensing.SDKLicenseInfo license,
                            String error,
                            ActivationStatus status,
                            boolean loading) {
        this.license = license;
        // The suffix is stripped before the LicensingMessage is built, so errorMessage is null
        // exactly when error is null and otherwise carries the same text.
        this.error = JRebelLicensing.removeUnnecessarySuffix(error);
        this.errorMessage = this.error == null ? null : new LicensingMessage(this.error);
        this.activationStatus = status;
        this.isLoading = loading;
    }

    public static LicensingStatus createInitialLoadingStatus() {
        // The loading status carries a non-null error text and no license, so isValid is false
        // while loading.
        return new LicensingStatus(null, "Checking license status...", null, true);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean hasLicense() {
        return license != null;
    }

    public boolean hasServerLicense() {
        // Sources 3 and 1 count as server licenses, while hasValidLicenseType below only needs a
        // source other than 0.
        return hasLicense() && (3 == license.getLicenseSource()
                                || 1 == license.getLicenseSource());
    }

    public boolean hasValidLicenseType() {
        return hasLicense() && license.getLicenseSource()!= 0;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isValid() {
        // All three are needed: no error text, a license, and the license's own validity; a valid
        // license paired with an error is not valid.
        return !hasError() && hasLicense() && license.isValid();
    }

    public boolean isValidWithSeat() {
        return isValid() && isWithSeat();
    }

    private boolean isWithSeat() {
        if (license == null) return false;

        // Any source other than 3 counts as seated. Source 1 without dates is therefore seated,
        // while source 3 with only validFrom set is not.
        if (license.getLicenseSource() != 3) return true;

        // license source 3 counts as having a seat only with both validity dates set
        return license.getValidFrom() != null && license.getValidUntil() != null;
    }

    public boolean isLicenseServerConnectionFailure() {
        // The text is matched case-insensitively, but it only counts when the preferred-license
        // setting is 1 and the license has source 0. Every other combination gives false, even on
        // a networking error.
        boolean isNetworkingError = "License Server connection failed.".equalsIgnoreCase(error);

        Integer preferredLicense = JRebelConfiguration.getDefault().preferredLicense().getValue();
        if (preferredLicense != null && preferredLicense.equals(1) && license != null && license.getLicenseSource() == 0) {
          return isNetworkingError;
        }
        return false;
    }

    public boolean isExpired() {
        // Matches the exact expiry text set by JRebelLicensingCLI.getLicensingStatusDirectly.
        return "Your JRebel license has expired!".equals(error);
    }

    /**
     * A trial: a license of source 5, the source evaluationExpiryDays counts days for.
     */
    public boolean isEvaluation() {
        return hasLicense() && 5 == license.getLicenseSource();
    }

    /**
     * An activation that waits for something, e.g. the confirmation e-mail of a trial registration.
     */
    public boolean isActivationPending() {
        return hasActivationStatus() && activationStatus.isPending();
    }

    /**
     * Counts whole days left plus one. For example, 2.5 days left gives 2 + 1 = 3, and half a day
     * past the end still gives 1 because long division truncates toward zero. From a full day past
     * the end it gives 0 or less. A source other than 5 or a missing end date gives null.
     */
    public Integer evaluationExpiryDays() {
        int licenseType = license.getLicenseSource();

        if (5 == licenseType && license.getValidUntil() != null) {
            long current = Calendar.getInstance().getTimeInMillis();
            long validUntil = license.getValidUntil().getTimeInMillis();
            long ms = (validUntil - current);
            long days = ms / MS_PER_DAY;
            return (int)(days + 1);
        }

        return null;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("LicensingStatus [ hasLicense = ")
                .append(hasLicense())
                .append("; hasValidLicenseType=")
                .append(hasValidLicenseType())
                .append("; isValid=")
                .append(isValid())
                .append("; errMessage = ")
                .append("'").append(error).append("'")
                .append("; activationStatus=")
                .append(activationStatus)
                .append("; ]")
                .toString();
    }

    public boolean hasActivationStatus() {
        return activationStatus != null;
    }

    public ActivationStatus getActivationStatus() {
        return activationStatus;
    }

    /**
     * Compares every listed field of two license infos, and validity dates count as equal when
     * they fall on the same calendar day.
     */
    private static boolean licenseEquals(@NotNull final Licensing.SDKLicenseInfo mine, @NotNull final Licensing.SDKLicenseInfo other) {
        if (mine.isValid() != other.isValid()) {
            return false;
        }
        if (mine.getLicenseType() != other.getLicenseType()) {
            return false;
        }
        if (mine.getLicenseSource() != other.getLicenseSource()) {
            return false;
        }
        if (mine.isOfflineLease() != other.isOfflineLease()) {
            return false;
        }
        if (mine.getLsTokenType() != other.getLsTokenType()) {
            return false;
        }
        if (!calendarsAreEqual(mine.getValidFrom(), other.getValidFrom())) {
            return false;
        }
        if (!calendarsAreEqual(mine.getValidUntil(), other.getValidUntil())) {
            return false;
        }
        if (!areEqual(mine.getLicenseeName(), other.getLicenseeName())) {
            return false;
        }
        if (!areEqual(mine.getLicenseeOrganization(), other.getLicenseeOrganization())) {
            return false;
        }
        if (!areEqual(mine.getEMail(), other.getEMail())) {
            return false;
        }
        if (!areEqual(mine.getLicenseLocation(), other.getLicenseLocation())) {
            return false;
        }
        if (!areEqual(mine.getLicenseFile(), other.getLicenseFile())) {
            return false;
        }
        if (!areEqual(mine.getAdditionalInfo(), other.getAdditionalInfo())) {
            return false;
        }
        if (!areEqual(mine.getErrorMessage(), other.getErrorMessage())) {
            return false;
        }
        if (!areEqual(mine.getUid(), other.getUid())) {
            return false;
        }
        if (!areEqual(mine.getGuid(), other.getGuid())) {
            return false;
        }
        if (!areEqual(mine.getOrderId(), other.getOrderId())) {
            return false;
        }
        return true;
    }

    private static boolean calendarsAreEqual(Calendar c1, Calendar c2) {
        return LicensingStatus.areEqual(truncate(c1), truncate(c2));
    }

    private static Calendar truncate(final Calendar cal) {
        if (cal == null) return null;
        // DateUtils.truncate returns a new Calendar with the time-of-day fields cleared, so the
        // argument is left unchanged.
        return DateUtils.truncate(cal, Calendar.DATE);
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof and gives false.
        if (!(o instanceof LicensingStatus)) return false;

        LicensingStatus other = (LicensingStatus)o;

        // Identical or both-null licenses pass at once, and a single null gives false. Otherwise
        // licenseEquals decides.
        if (this.license != other.license) {
            if (license == null) return false;
            if (other.license == null) return false;
            if (!licenseEquals(this.license, other.license)) return false;
        }

        if (!areEqual(error, other.error)) return false;

        // Activation statuses follow the same pattern, leaving non-identical values to
        // ActivationStatus.equals.
        if (activationStatus != other.activationStatus) {
            if (activationStatus == null) return false;
            if (!activationStatus.equals(other.activationStatus)) return false;
        }

        return true;
    }

    private static boolean areEqual(Object o1, Object o2) {
        // Null-safe: two nulls are equal, and one null against a value is not.
        return ObjectUtils.equals(o1, o2);
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException("Implement when you need it");
    }
}
