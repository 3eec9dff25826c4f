/*
 * Declares the licensing API: operations to read the current license, activate it from a key or a
 * file, switch between online and offline use, and check the license server. SDKLicenseInfo
 * describes one license through numeric source, type and token codes. Failures arrive as
 * ActivationException, which carries a numeric fault code and an optional license. When no
 * explicit message is given, its text comes from translateFaultCode. ExpiredLicenseException is a
 * subclass that always reports LICENSE_EXPIRED, so any catch of ActivationException also catches
 * it.
 */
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
 * Controls licensing.
 */
public interface Licensing {
  /**
   * Numeric result codes for success, a general failure and a licensing failure; nothing in this
   * file reads them.
   */
  public static final int API_CODE_OK = 0;
  public static final int API_CODE_GENERAL_EXCEPTION = 1;
  public static final int API_CODE_LICENSING_EXCEPTION = 2;

  SDKLicenseInfo getCurrentLicense() throws ActivationException;
  /**
   * ExpiredLicenseException extends ActivationException, so a caller that handles expiry
   * separately must catch it before the broader type.
   */
  SDKLicenseInfo activateFromKey(String guid, String keyString) throws ActivationException, ExpiredLicenseException;
  SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException, ExpiredLicenseException;
  
  void goOnline() throws ActivationException;
  void goOffline(int hours) throws ActivationException;
  
  int getPendingStatus() throws ActivationException;
  
  void wasEvalHere() throws ActivationException;
  void getTrialEnd() throws ActivationException;
  void setProxyProvider(ProxyProvider pp);
  
  String getGuid();

  /**
   * Checks for availability of the JRebel License Server.
   */
  void checkLicenseServerAvailability();
  
  /**
   * Serializable description of one license: its validity window, licensee details, source and
   * type codes, seat data, and a string-keyed extras map filled through the setExtra overloads.
   */
  public interface SDKLicenseInfo extends Serializable {
    /**
     * Display names whose positions line up with the LICENSE_SOURCE_* values, e.g.
     * LICENSE_SOURCE_FILE = 4 gives "License file"; position 2 has no constant here. The list is
     * unmodifiable, so add or set throws UnsupportedOperationException.
     */
    static final List<String> LICENSES = Collections.unmodifiableList(Arrays.asList("None", "myJRebel", "License server 1",
      "License server", "License file", "Evaluation"));

    /**
     * Source codes run 0 to 5 and skip 2, matching the positions of LICENSES.
     */
    public static final int LICENSE_SOURCE_NONE = 0;
    public static final int LICENSE_SOURCE_MYJREBEL = 1;
    public static final int LICENSE_SOURCE_LSERVER2 = 3;
    public static final int LICENSE_SOURCE_FILE = 4;
    /**
     * Still read by ActivationException.translateFaultCode to pick the trial-expired message.
     */
    @Deprecated
    public static final int LICENSE_SOURCE_EVAL = 5;

    /**
     * Type codes run from 128 to 136, so they never collide with the source codes 0 to 5.
     */
    public static final int LICENSE_TYPE_UNLICENSED = 128;
    public static final int LICENSE_TYPE_EVALUATION = 129;
    public static final int LICENSE_TYPE_PERSONAL = 130;
    public static final int LICENSE_TYPE_BASE = 131;
    public static final int LICENSE_TYPE_ENTERPRISE = 132;
    public static final int LICENSE_TYPE_FLOATING = 133;
    public static final int LICENSE_TYPE_DEDICATED = 134;
    public static final int LICENSE_TYPE_FULL = 135;
    public static final int LICENSE_TYPE_MANAGED = 136;
    
    /**
     * -1 marks an unspecified token type; 0 and 1 are the concrete kinds.
     */
    public static final int LS_TOKEN_TYPE_UNSPECIFIED = -1;
    public static final int LS_TOKEN_TYPE_FLOATING = 0;
    public static final int LS_TOKEN_TYPE_MANAGED = 1;

    boolean isValid();
    Calendar getValidFrom();
    Calendar getValidUntil();
    String getLicenseeName();
    String getFirstName();
    String getLastName();
    String getLicenseeOrganization();
    String getAdditionalInfo();
    String getEMail();
    boolean isOfflineLease();
    URI getLicenseLocation();
    File getLicenseFile();
    String getErrorMessage();
    String getUid();
    String getGuid();
    String getOrderId();
    int getLicenseSource();
    int getLicenseType();
    int getLsTokenType();
    int getNumberOfSeats();
    String getTypeAsString();
    String getSourceAsString();
    String getIde();

    boolean isLicenseSourceRemoting();
    
    String getExtra(final String key);
    void setExtra(Properties extras);
    void setExtra(final String key, final String value);
    
    boolean areSeatsUnlimited();
    
    String getActivationTimestamp();
    
    String getMyJRebelAuthenticationCode();

    String getLicenseServerVersion();
    
    String getLicenseServerGuid();
    
    List<String> getZeroIds();

    String getLicenseServerSeatPoolType();

    boolean isLicenseServerIsEvaluationLicense();
    
    Calendar getLicenseServerLicenseValidFrom();
    Calendar getLicenseServerLicenseValidUntil();
  }

  /**
   * Checked exception carrying a fault code and, optionally, the license that caused it. Its
   * message is fixed once, at construction.
   */
  public class ActivationException extends Exception {
    private static final long serialVersionUID = 642L;

    /**
     * Codes 1 to 23 are consecutive. Every code except REBEL_CLIENT_NEW (17) has its own text in
     * translateFaultCode, so 17 falls through to the default message.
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
    public static final int REBEL_CLIENT_PENDING = 12;
    public static final int REBEL_CLIENT_CONFIRMED = 13;
    public static final int REBEL_CLIENT_TIMED_OUT = 14;
    public static final int CONFIRMATION_EMAIL_FAILED = 15;
    public static final int REBEL_CLIENT_ACTIVATED = 16;
    public static final int REBEL_CLIENT_NEW = 17;
    public static final int TRIAL_LICENSE_EXPIRED = 18;
    public static final int TRIAL_RECORD_FOUND = 19;
    public static final int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;
    public static final int LS_OFFLINE_SEAT_EXISTS = 21;
    public static final int LS_ACTIVATION_WITHIN_LIMIT = 22;
    public static final int REBEL_USER_BLOCKED = 23;
    
    /**
     * Protected and non-final so a subclass can replace the code after construction, as
     * ExpiredLicenseException does.
     */
    protected int faultCode;

    protected SDKLicenseInfo licenseInfo;

    /**
     * Uses INVALID_LICENSE with the license's own error message; if that message is null, "Invalid
     * license." is used. info must be non-null because getErrorMessage is called on it.
     */
    public ActivationException(SDKLicenseInfo info) {
      this(INVALID_LICENSE, null, info.getErrorMessage(), info);
    }
    
    public ActivationException(int faultCode, Exception cause) {
      this(faultCode, cause, null, null);
    }
    
    public ActivationException(int faultCode, Exception cause, String faultString)
    {
      this(faultCode, cause, faultString, null);
    }

    /**
     * Every constructor funnels here. The message is computed by the static getMessage because
     * super() must be the first statement. An explicit faultString wins over the translated text
     * for the code.
     */
    public ActivationException(int faultCode, Exception cause, String faultString, SDKLicenseInfo info)
    {
      super(getMessage(faultString, faultCode, info), cause);
      this.faultCode = faultCode;
      licenseInfo = info;
    }

    private static String getMessage(String faultString, int faultCode, SDKLicenseInfo info) {
      return (faultString != null) ? faultString : translateFaultCode(faultCode, info);
    }

    public int getFaultCode() {
      return faultCode;
    }
    
    public SDKLicenseInfo getLicenseInfo() {
      return licenseInfo;
    }
    
    /**
     * Returns the message fixed at construction: either the explicit string or the translated
     * default.
     */
    public String getFaultString() {
      return super.getMessage();
    }
    
    /**
     * Returns false for null. Returns true for codes 12, 13, 14 and 16, including the
     * success-sounding CONFIRMED and ACTIVATED states; codes 15 and 17 give false.
     */
    public static boolean isManagedLicensePendingException(ActivationException e) {
      if (e == null) {
        return false;
      }
      
      switch (e.getFaultCode()) {
        case ActivationException.REBEL_CLIENT_PENDING:
        case ActivationException.REBEL_CLIENT_CONFIRMED:
        case ActivationException.REBEL_CLIENT_TIMED_OUT:
        case ActivationException.REBEL_CLIENT_ACTIVATED:
          return true;
        default:
          return false;
      }
    }
    
    /**
     * True only for code 22; ae is dereferenced, so it must be non-null.
     */
    public static boolean isWithinPreviousActivationLimit(ActivationException ae) {
      if (ae.getFaultCode() == ActivationException.LS_ACTIVATION_WITHIN_LIMIT) {
        return true;
      }
      return false;
    }
    
    /**
     * Maps each known code to fixed text. info is consulted only in the default branch.
     */
    private static String translateFaultCode(int faultCode, SDKLicenseInfo info) {
      switch (faultCode) {
        case TEMP_FILE_WRITE: {
          return "Error saving temporary file.";
        }
        case LICENSE_FILE_WRITE: {
          return "Error saving license file.";
        }
        case INVALID_LICENSE: {
          return "Invalid license.";
        }
        case PROPERTIES_FILE_WRITE: {
          return "Activation failed: jrebel.properties not writable.";
        }
        case LS_CONNECT_FAILURE: {
          return "Error connecting to License Server.";
        }
        case LS_NOT_CONFIGURED: {
          return "License Server not configured?";
        }
        case INVALID_KEY_STRING: {
          return "Invalid license code.";
        }
        case MYJREBEL_CONNECTION_ERROR: {
          return "Unable to connect to myJRebel.";
        }
        case LICENSE_EXPIRED: {
          return "The license has expired.";
        }
        case MYJREBEL_LIMIT_EXCEEDED: {
          return "The myJRebel license has been activated too many times, please contact support.";
        }
        case FILE_DOES_NOT_EXIST: {
          return "The provided License file does not exist or is unreadable.";
        }
        case REBEL_CLIENT_PENDING: {
          return "Validation link sent to email provided. Click it to activate.";
        }
        case REBEL_CLIENT_CONFIRMED: {
          return "License activated successfully.";
        }
        case REBEL_CLIENT_TIMED_OUT: {
          return "Activation expired. Please re-activate JRebel.";
        }
        case CONFIRMATION_EMAIL_FAILED: {
          return "Sending validation email failed. Contact License Server administrator.";
        }
        case REBEL_CLIENT_ACTIVATED: {
          return "Email confirmed. You can now activate JRebel.";
        }
        case TRIAL_LICENSE_EXPIRED: {
          return "The trial license has expired.";
        }
        case TRIAL_RECORD_FOUND: {
          return "Found trial license footstep.";
        }
        case LS_CONNECT_FAILURE_GO_ONLINE_FAILED: {
          return "Failed to contact License Server. Offline seat not removed. "
              + "Refer to License Server manual for <a href=\"http://manuals.vendor.example/license-server/jrebel-configuration.html#delete-offline\">forced offline seat deletion</a>.";
        }
        case LS_OFFLINE_SEAT_EXISTS: {
          return "Cannot reactivate JRebel with an active offline seat. "
              + "Deactivate offline seat (go online) to return it to the License Server.";
        }
        case LS_ACTIVATION_WITHIN_LIMIT: {
          return "Activation failed. Previous activation less than 1h ago.";
        }
        case REBEL_USER_BLOCKED: {
          return "User blocked. Contact License Server administrator.";
        }
        // Reached for codes with no case, such as 0 or 17. If info comes from the evaluation
        // source and its validUntil is before now, the trial-used-up text is returned. Otherwise
        // the text is generic, e.g. code 17 gives "An internal license error(17) occurred".
        // getValidUntil must be non-null on that path.
        default: {
          if (info != null && info.getLicenseSource() == SDKLicenseInfo.LICENSE_SOURCE_EVAL &&
              info.getValidUntil().before(Calendar.getInstance()))
            return "You have already used up your 14-day JRebel trial period. \n" +
                "To extend the period, please contact sales@vendor.example";
          return "An internal license error(" + faultCode + ") occurred";
        }
      }
    }
  }
  
  
  public static class ExpiredLicenseException extends ActivationException {
    private static final long serialVersionUID = 642L;

    /**
     * super(info) builds the message from the license's error message, or from the INVALID_LICENSE
     * text, before the code is replaced.
     */
    public ExpiredLicenseException(SDKLicenseInfo info) {
      super(info);
      // Overwrites the code to 9, so getFaultCode reports LICENSE_EXPIRED even though the message
      // was chosen under code 3.
      this.faultCode = LICENSE_EXPIRED;
    }
  }
  

}
