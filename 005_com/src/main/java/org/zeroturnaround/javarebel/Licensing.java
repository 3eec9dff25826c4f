package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.zeroturnaround.http.ProxyProvider;

/**
 * Contract for reading and changing the license state. Every operation except setProxyProvider
 * reports failure through ActivationException. In SDKLicenseInfo, LICENSES is looked up by source
 * code, so its positions must stay aligned with the LICENSE_SOURCE_* values. For example,
 * LICENSE_SOURCE_FILE = 4 maps to "License file". Reordering or inserting entries would shift
 * every name after that point.
 */
public interface Licensing {

    /**
     * Status code used for successful API operation.
     */
    public static final int API_CODE_OK                     = 0;
    /**
     * Status code used for general API error.
     */
    public static final int API_CODE_GENERAL_EXCEPTION      = 1;
    /** 
     * Status code used for licensing error.
     */
    public static final int API_CODE_LICENSING_EXCEPTION    = 2;
    
    
    /**
     * Licensing information.
     */
    public interface SDKLicenseInfo extends Serializable {

        /**
         * Display names of the license sources, indexed by source code.
         */
        public static final List<String> LICENSES = Collections.unmodifiableList( Arrays.asList(
                "None", "myJRebel", "License server 1", "License server", "License file", "Evaluation"
        ) );

        /**
         * No license loaded.
         */
        public static final int LICENSE_SOURCE_NONE = 0;
        /**
         * JRebel obtained license from myJRebel.
         */
        public static final int LICENSE_SOURCE_MYJREBEL = 1;
        /**
         * JRebel obtained license from license server.
         */
        public static final int LICENSE_SOURCE_LSERVER2 = 3;
        /**
         * JRebel obtained license from a local license file.
         */
        public static final int LICENSE_SOURCE_FILE = 4;
        /**
         * JRebel obtained license from an evaluation license.
         */
        @Deprecated
        public static final int LICENSE_SOURCE_EVAL = 5;

        /**
         * Unlicensed
         */
        public static final int LICENSE_TYPE_UNLICENSED = 0x80;
        /**
         * Evaluation
         */
        public static final int LICENSE_TYPE_EVALUATION = 0x81;
        /**
         * Personal
         */
        public static final int LICENSE_TYPE_PERSONAL = 0x82;
        /**
         * Base
         */
        public static final int LICENSE_TYPE_BASE = 0x83;
        /**
         * Enterprise
         */
        public static final int LICENSE_TYPE_ENTERPRISE = 0x84;
        /**
         * Floating number of seats
         */
        public static final int LICENSE_TYPE_FLOATING = 0x85;
        /**
         * Dedicated seats
         */
        public static final int LICENSE_TYPE_DEDICATED = 0x86;
        /**
         * Full License
         */
        public static final int LICENSE_TYPE_FULL = 0x87;
        /**
         * Managed
         */
        public static final int LICENSE_TYPE_MANAGED = 0x88;

        /**
         * License Server token type: unspecified
         */
        public static final int LS_TOKEN_TYPE_UNSPECIFIED = -1;
        /**
         * License Server token type: floating
         */
        public static final int LS_TOKEN_TYPE_FLOATING = 0;
        /**
         * License Server token type: managed
         */
        public static final int LS_TOKEN_TYPE_MANAGED = 1;

        /**
         * Returns source where license was obtained.
         */
        public int getLicenseSource();
        
        /**
         * Returns type of obtained license.
         */
        public int getLicenseType();

        /**
         * Returns <code>true</code> if JRebel was able to obtain valid license.
         */
        public boolean isValid();

        /**
         * Returns time from which the license is valid.
         *
         * @see #getValidUntil
         */
        public Calendar getValidFrom();

        /**
         * Returns time for how long the license is valid.
         *
         * @see #getValidFrom
         */
        public Calendar getValidUntil();

        /**
         * Returns name or company of the licensee.
         */
        public String getLicenseeName();

        /**
         * Returns the first name of the licensee.
         */
        public String getFirstName();
        
        /**
         * Returns the last name of the licensee.
         */
        public String getLastName();

        /**
         * Returns licensee email.
         */
        public String getEMail();

        /**
         * Returns information about licensees organization.
         */
        public String getLicenseeOrganization();

        /**
         * Returns additional information about the license. 
         */
        public String getAdditionalInfo();

        /**
         * Returns <code>TRUE</code> if license is offline lease.
         */
        public boolean isOfflineLease();

        /**
         * Returns URI for detailed information about the licensee.
         */
        public URI getLicenseLocation();

        /**
         * Returns file from which license info was retrieved.
         *
         * @see #getLicenseLocation
         */
        public File getLicenseFile();

        /**
         * Returns error description in case if license info could not be loaded.
         */
        public String getErrorMessage();

        /**
         * Returns unique identifier for this JRebel license.
         */
        public String getUid();

        /**
         * Returns unique identifier for this JRebel instance.
         */
        public String getGuid();

        /**
         * Returns order ID.
         */
        public String getOrderId();

        /**
         * Returns token type e.g. floating or managed.
         * Defaults to {@link #LS_TOKEN_TYPE_UNSPECIFIED}.
         */
        public int getLsTokenType();

        /**
         * Returns extra properties that were supplied with <code>setExtra</code>.
         * If the key cannot be found, <code>null</code> is returned.
         */
        public String getExtra(String key);

        /**
         * Passes extra properties to Licensing API.
         * All the properties from the supplied Properties object are copied (using setProperty)
         * to the Properties object that the method holds.
         * Any previously set keys are overwritten if present.
         */
        public void setExtra(Properties extra);

        /** 
         * Sets a key/value pair for additional information.
         */
        public void setExtra(String key, String value);


        /**
         * Returns <code>true</code> if number of seats for this license was not limited.
         */
        public boolean areSeatsUnlimited();

        /**
         * Returns number of seats for this license.
         * 
         * @see #areSeatsUnlimited
         */
        public int getNumberOfSeats();

        /**
         * Returns license type as String.
         *
         * @see #getLicenseType
         */
        public String getTypeAsString();

        /**
         * Returns license source as String.
         *
         * @see #getLicenseSource
         */
        public String getSourceAsString();

        /**
         * Returns IDE activation owner 
         */
        public String getIde();

        
        /**
         * This method returns <code>true</code> if the license source was in useServer mode
         * 
         * @see #getLicenseSource()
         * @return <code>true</code> if the license source was in useServer mode
         */
        boolean isLicenseSourceRemoting();

        /**
         * Returns the activation timestamp.
         */
        public String getActivationTimestamp();
        
        /**
         * Returns the myJRebel authentication code.
         */
        public String getMyJRebelAuthenticationCode();

        
        //
        // The following are relevant only when under LICENSE_SOURCE_LSERVER2 source
        //
        
        /**
         * Version of License server providing the license.
         * <p>
         * Relevant when under {@link #LICENSE_SOURCE_LSERVER2} license.
         */
        String getLicenseServerVersion();

        /**
         * Identifier of License server providing the license.
         * <p>
         * Relevant when under {@link #LICENSE_SOURCE_LSERVER2} license.
         */
        String getLicenseServerGuid();

        /**
         * List of services available under the license.
         * 
         * <p>
         * Relevant when running under {@link #LICENSE_SOURCE_LSERVER2} license.
         * </p>
         */
        List<String> getZeroIds();
        
        /**
         * The seat pool type for the license containing the seat.
         * 
         * <p>
         * Relevant when running under {@link #LICENSE_SOURCE_LSERVER2} license.
         * </p>
         */
        String getLicenseServerSeatPoolType();

        /**
         * Indication of evaluation license providing the seat.
         * 
         * <p>Relevant when running under {@link #LICENSE_SOURCE_LSERVER2} license.</p>
         */
        boolean isLicenseServerIsEvaluationLicense();

        /**
         * Validity period for the license providing the seat.
         * 
         * <p>Relevant when running under {@link #LICENSE_SOURCE_LSERVER2} license.</p>
         */
        Calendar getLicenseServerLicenseValidFrom();
        
        /**
         * Validity period for the license providing the seat.
         * 
         * <p>Relevant when running under {@link #LICENSE_SOURCE_LSERVER2} license.</p>
         */
        Calendar getLicenseServerLicenseValidUntil();
    }

    /**
     * Exception thrown during activation or retrieval of current license info.
     */
    public static class ActivationException extends Exception {
        /**
         * Fixed so that serialized exceptions stay readable; changing it makes older serialized
         * forms fail with InvalidClassException. licenseInfo is serialized along with the
         * exception because SDKLicenseInfo extends Serializable.
         */
        private static final long serialVersionUID = 642L;

        /**
         * Fault codes run from 1 to 23 and each is unique. translateFaultCode has a message for
         * every one except REBEL_CLIENT_NEW (17), which gets the generic default text. A new code
         * needs its own case there, or it also falls back to the default.
         */
        public static final int TEMP_FILE_WRITE = 1;
        public static final int LICENSE_FILE_WRITE = 2;
        public static final int INVALID_LICENSE = 3;
        public static final int PROPERTIES_FILE_WRITE = 4;
        public static final int LS_CONNECT_FAILURE = 5;
        public static final int LS_NOT_CONFIGURED = 6;
        public static final int INVALID_KEY_STRING = 7;
        public static final int MYJREBEL_CONNECTION_ERROR = 8;
        public static final int LICENSE_EXPIRED = 9;
        public static final int MYJREBEL_LIMIT_EXCEEDED = 10;
        public static final int FILE_DOES_NOT_EXIST = 11;
        /**
         * Codes 12, 13, 14 and 16 form the pending managed-activation group tested by
         * isManagedLicensePendingException. Codes 15 and 17 are not part of that group.
         */
        public static final int REBEL_CLIENT_PENDING = 12;
        public static final int REBEL_CLIENT_CONFIRMED = 13;
        public static final int REBEL_CLIENT_TIMED_OUT = 14;
        public static final int CONFIRMATION_EMAIL_FAILED = 15;
        public static final int REBEL_CLIENT_ACTIVATED = 16;
        public static final int REBEL_CLIENT_NEW = 17;
        public static final int TRIAL_LICENSE_EXPIRED = 18;
        public static final int TRIAL_RECORD_FOUND = 19;
        
        /** LS exception on go online. */
        public static final int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;
        /** Offline seat exists, deactivate it first. */
        public static final int LS_OFFLINE_SEAT_EXISTS = 21;
        /** Less than 1h time since the last activation. */
        public static final int LS_ACTIVATION_WITHIN_LIMIT = 22;
        /** User blocked. */
        public static final int REBEL_USER_BLOCKED = 23;
        
        /**
         * Not final, so a subclass constructor can replace the code chosen by super(...), as
         * ExpiredLicenseException does.
         */
        protected int faultCode;
        /**
         * Null when the exception was built without license info.
         */
        protected SDKLicenseInfo licenseInfo;

        /**
         * Constructor.
         * @param info The license info, must be in a invalid state.
         */
        public ActivationException(SDKLicenseInfo info) {
            // info must be non-null, because getErrorMessage() is called before delegating; a null
            // info throws NullPointerException here. If the error message is null, the text falls
            // back to the INVALID_LICENSE translation, "Invalid license.".
            this(INVALID_LICENSE, null, info.getErrorMessage(), info);
        }

        /**
         * Constructor.
         */
        public ActivationException(int faultCode, Exception cause) {
            // The message is always derived from faultCode, since no explicit text is passed.
            this(faultCode, cause, null, null);
        }

        /**
         * Constructor.
         */
        public ActivationException(int faultCode, Exception cause, String faultString) {
            // A null faultString behaves exactly like the two-argument constructor.
            this(faultCode, cause, faultString, null);
        }

        /**
         * Constructor.
         * @param faultString Exception message. If null, the message is derived from the fault code.
         * @param info License info, or null if no license info is available.
         */
        public ActivationException(int faultCode, Exception cause, String faultString, SDKLicenseInfo info) {
            // The helper is static because it runs inside the super(...) call, before any field of
            // this instance is assigned. The message is fixed here and does not follow later
            // changes to faultCode.
            super(getMessage(faultString, faultCode, info), cause);
            this.faultCode = faultCode;
            licenseInfo = info;
        }

        /**
         * Helper method to format the exception message.
         */
        private static String getMessage(String faultString, int faultCode, SDKLicenseInfo info) {
            // An explicit faultString always wins, even an empty one; only null triggers
            // translation.
            return faultString != null ? faultString : translateFaultCode(faultCode, info);
        }

        /**
         * Get the fault code for this exception.
         */
        public int getFaultCode() {
            return faultCode;
        }

        /**
         * Returns the license info instance if available.
         * @return null if no license info available, otherwise the license info.
         */
        public SDKLicenseInfo getLicenseInfo() {
            return licenseInfo;
        }

        /**
         * Returns exception message.
         */
        public String getFaultString() {
            // Returns the text chosen when the constructor ran, whichever constructor path
            // produced it.
            return super.getMessage();
        }

        /**
         * Shortcut method for checking if the given activation exception relates to a
         * pending managed activation state (12, 13, 14 or 16).
         * 
         * @param e licensing API exception
         * @return true if given exception is related to a pending state, false otherwise
         */
        public static boolean isManagedLicensePendingException(ActivationException e) {
            // A null exception yields false rather than throwing.
            if (e == null) return false;
            switch (e.getFaultCode()) {
                case REBEL_CLIENT_PENDING:
                case REBEL_CLIENT_CONFIRMED:
                case REBEL_CLIENT_TIMED_OUT:
                case REBEL_CLIENT_ACTIVATED: return true;
                // Every other code, including REBEL_CLIENT_NEW (17) and CONFIRMATION_EMAIL_FAILED
                // (15), counts as not pending.
                default: return false;
            }
        }
    
        
        /**
         * Within previous activation limit.
         */
        public static boolean isWithinPreviousActivationLimit(ActivationException ae) {
            // ae must be non-null; a null argument throws NullPointerException when the fault code
            // is read.
            return ae.getFaultCode() == LS_ACTIVATION_WITHIN_LIMIT;
        }
        
        /**
         * Helper method to translate the given code to an user readable exception message.
         * This method returns a generic translated message depending on the given code. If the
         * code is unknown, it returns a generic message containing the code.
         * 
         * @param faultCode the fault code to translate
         * @param info Current license info or null if not known. The method 
         * may make use of this information (for example if it has expired)
         * @return Translated exception message for the given code.
         */
        private static String translateFaultCode(int faultCode, SDKLicenseInfo info) {
            // Every listed case ignores info. Only codes without a case reach the branch that
            // reads it.
            switch (faultCode) {
                case TEMP_FILE_WRITE: return "Error saving temporary file.";
                case LICENSE_FILE_WRITE: return "Error saving license file.";
                case INVALID_LICENSE: return "Invalid license.";
                case PROPERTIES_FILE_WRITE: return "Activation failed: jrebel.properties not writable.";
                case LS_CONNECT_FAILURE: return "Error connecting to License Server.";
                case LS_NOT_CONFIGURED: return "License Server not configured?";
                case INVALID_KEY_STRING: return "Invalid license code.";
                case MYJREBEL_CONNECTION_ERROR: return "Unable to connect to myJRebel.";
                case LICENSE_EXPIRED: return "The license has expired.";
                case MYJREBEL_LIMIT_EXCEEDED: return "The myJRebel license has been activated too many times, please contact support.";
                case FILE_DOES_NOT_EXIST: return "The provided License file does not exist or is unreadable.";
                case REBEL_CLIENT_PENDING: return "Validation link sent to email provided. Click it to activate.";
                case REBEL_CLIENT_CONFIRMED: return "License activated successfully.";
                case REBEL_CLIENT_TIMED_OUT: return "Activation expired. Please re-activate JRebel.";
                case CONFIRMATION_EMAIL_FAILED: return "Sending validation email failed. Contact License Server administrator.";
                case REBEL_CLIENT_ACTIVATED: return "Email confirmed. You can now activate JRebel.";
                case TRIAL_LICENSE_EXPIRED: return "The trial license has expired.";
                case TRIAL_RECORD_FOUND: return "Found trial license footstep.";
                // This message carries HTML markup, so a plain-text display shows the tags
                // literally.
                case LS_CONNECT_FAILURE_GO_ONLINE_FAILED: return "Failed to contact License Server. Offline seat not removed. Refer to License Server manual for <a href=\"http://manuals.vendor.example/license-server/jrebel-configuration.html#delete-offline\">forced offline seat deletion</a>.";
                case LS_OFFLINE_SEAT_EXISTS: return "Cannot reactivate JRebel with an active offline seat. Deactivate offline seat (go online) to return it to the License Server.";
                case LS_ACTIVATION_WITHIN_LIMIT: return "Activation failed. Previous activation less than 1h ago.";
                case REBEL_USER_BLOCKED: return "User blocked. Contact License Server administrator.";
                default:  
                    // Reached for 0, 17, and any code outside 1 to 23. The trial text needs all
                    // three conditions: info present, source LICENSE_SOURCE_EVAL (5), and
                    // validUntil earlier than now. Because && short-circuits, a null info is never
                    // dereferenced. getValidUntil must be non-null whenever the source is
                    // LICENSE_SOURCE_EVAL.
                    if (info != null && info.getLicenseSource() == SDKLicenseInfo.LICENSE_SOURCE_EVAL && info.getValidUntil().before(Calendar.getInstance())) {
                        return "You have already used up your 14-day JRebel trial period. \nTo extend the period, please contact sales@vendor.example";
                    } else {
                        // For example, code 17 with null info gives "An internal license error(17)
                        // occurred".
                        return "An internal license error(" + faultCode + ") occurred";
                    }
            }
        }
    }

    /**
     * Exception thrown when the license has expired.
     */
    public static class ExpiredLicenseException extends ActivationException {
        /**
         * Uses the same value as the parent class. Each class in the hierarchy has its UID checked
         * separately during deserialization.
         */
        private static final long serialVersionUID = 642L;

        public ExpiredLicenseException(SDKLicenseInfo info) {
            // super(info) sets INVALID_LICENSE and takes the message from info's error text, or
            // "Invalid license." when that is null. The next line swaps only the code, so
            // getFaultCode() reports 9 while the message remains the one already chosen.
            super(info);
            this.faultCode = LICENSE_EXPIRED;
        }
    }

    /**
     * Returns the current state of license.
     *
     * @throws ActivationException on error.
     */
    public SDKLicenseInfo getCurrentLicense() throws ActivationException;

    /**
     * Activates JRebel with the given key.
     *
     * @param key Activation key string to verify
     * @param guid Globally unique identifier of the client.
     *
     * @return The result of the activation.
     * @throws ActivationException (or some subclass of it) on error.
     */
    public SDKLicenseInfo activateFromKey(String key, String guid) throws ActivationException, ExpiredLicenseException;

    /**
     * Activates JRebel with the given license file.
     *
     * @param licenseFile File to be used to load activation information.
     * @return The result of the activation.
     * @throws ActivationException (or some subclass of it) on error.
     */
    public SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException, ExpiredLicenseException;

    /**
     * Checks the given key as {@link #activateFromKey} does, without activating with it.
     */
    public SDKLicenseInfo validateFromKey(String key) throws ActivationException;

    /**
     * Checks the given license file as {@link #activateFromFile} does, without activating with it.
     */
    public SDKLicenseInfo validateFromFile(File licenseFile) throws ActivationException;

    /**
     * Reserves remote seat if possible and returns the license info.
     * @throws ActivationException (or some subclass of it) on error.
     */
    public SDKLicenseInfo reserveSeat() throws ActivationException;

    /**
     * Switches back to online licensing.
     * @throws ActivationException (or some subclass of it) on error.
     */
    public void goOnline() throws ActivationException;

    /**
     * Switches to an offline lease for the given period.
     *
     * @param numberOfOfflineLeaseDays Amount of days to fetch offline lease for.
     * @throws ActivationException on error.
     */
    public void goOffline(int numberOfOfflineLeaseDays) throws ActivationException;

    /**
     * Returns the status of a pending activation.
     *
     * @throws ActivationException on error.
     */
    public int getPendingStatus() throws ActivationException;

    /**
     * Has JRebel trial started?
     *
     * @throws ActivationException on error.
     */
    public void wasEvalHere() throws ActivationException;

    /**
     * Checks the JRebel trial end.
     *
     * @throws ActivationException on error.
     */
    public void getTrialEnd() throws ActivationException;    

    /**
     * Sets the proxy provider to be used with using HTTP when contacting myr/license server.
     *
     * @param proxyProvider Object providing proxy credentials as well as host/port info.
     */
    public void setProxyProvider(ProxyProvider proxyProvider);
}
