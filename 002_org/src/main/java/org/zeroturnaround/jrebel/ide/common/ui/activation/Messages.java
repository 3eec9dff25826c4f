/*
 * Holds the English text of the activation dialog and the helpers that fill it in. The date
 * templates read one Calendar argument three times through %1$: month name, day of month without a
 * leading zero, and four-digit year. They are formatted with Locale.ENGLISH, so month names stay
 * English whatever the default locale is. processMessage turns raw error text from trial
 * registration into user-facing text and reports the offending form field through InvalidCallback.
 * getValidUntil picks which end date the trial and expiry messages show.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class Messages {

  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED = "Your JRebel license expires on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED = "Your JRebel trial expires on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_1ST_TIME_FORMATTED = "Your free trial runs until %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED = "Your JRebel trial ended on %1$tB %1$te, %1$tY.";
  /**
   * Unlike the other date templates, this one adds %1$tR, the time as 24-hour hours:minutes.
   */
  public static final String TXT_CONFIRMATION_YOUR_OFFLINE_SEAT_EXPIRES_ON_FORMATTED = "Your offline seat expires on %1$tB %1$te, %1$tY %1$tR.";
  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED = "Your JRebel license expired on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_TRIAL_PENDING_EMAIL_VERIFICATION = "We sent a verification link to your email. Open it to start your JRebel trial.";
  public static final String TXT_CHANGE_LICENSE_QUESTION = "Want to use a paid license instead?";
  public static final String TXT_CHECKING_LICENSE_STATUS = "Checking license status...";

  public static final String BTN_EXTEND_TRIAL = "Contact us";

  public static final String LBL_CONFIRMATION_JREBEL_ACTIVATED = "JRebel is ready to use";
  public static final String LBL_EMAIL_PENDING = "Check your email to activate the trial";
  public static final String LBL_CONFIRMATION_YOUR_TRIAL_EXPIRED = "Your trial has expired";
  public static final String LBL_JREBEL_LICENSE_EXPIRED = "JRebel has expired";
  public static final String LBL_JREBEL_IS_ACTIVATED = "JRebel is ready to use";
  public static final String LBL_ACTIVATE_JREBEL_WITH_LICENSE = "Activate JRebel with:";

  public static final String ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING = "Please provide your first name.";
  public static final String ERR_TRIAL_ACTIVATION_LASTNAME_MISSING = "Please provide your last name.";
  public static final String ERR_TRIAL_ACTIVATION_PHONE_MISSING = "Please provide your phone number.";
  public static final String ERR_TRIAL_ACTIVATION_COMPANY_MISSING = "Please specify your organization name.";
  public static final String ERR_TRIAL_ACTIVATION_EMAIL_INVALID = "Please provide a valid email address.";
  public static final String ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED = "This email has already been used for a trial license.";

  /**
   * processMessage fills $server with the text before the first colon of the raw error message.
   */
  public static final String ERR_UNABLE_TO_CONNEXT_TO_SERVER = "Unable to connect to server ($server), please check internet connection.";

  /**
   * Wraps the message in an HTML body, turning line breaks into {@code <br>} or spaces.
   */
  public static String wrapHtml(final String message, boolean preserveLineBreaks) {
    StringBuilder sb = new StringBuilder();
    sb.append("<html><body>");
    sb.append(message != null ? message.replace("\n", preserveLineBreaks ? "<br>" : " ") : "");
    sb.append("</body></html>");

    return sb.toString();
  }

  public static String getLicenseActivatedMessage(LicensingStatus licensingStatus) {
    StringBuilder information = new StringBuilder();

    // The expiry line is added only for licenses whose source is not SERVER and that have an end
    // date. The newline separates it from the licensee line. With neither part present, the result
    // is an empty string.
    if (licensingStatus.license.getLicenseSource() != LicenseSource.SERVER) {
      if (licensingStatus.license.getValidUntil() != null) {
        information.append(String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED, licensingStatus.license.getValidUntil()));
        information.append("\n");
      }
    }

    // Blank or whitespace-only licensee names are left out.
    if (StringUtils.isNotBlank(licensingStatus.license.getLicenseeName())) {
      information.append("Licensed to ").append(licensingStatus.license.getLicenseeName()).append(".");
    }

    return information.toString();
  }

  public static String getTrialActivatedMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_1ST_TIME_FORMATTED, getValidUntil(licensingStatus));
  }

  public static String getTrialActiveMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED, getValidUntil(licensingStatus));
  }

  public static String getTrialExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED, getValidUntil(licensingStatus));
  }

  public static String getLicenseExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED, getValidUntil(licensingStatus));
  }

  public static String getEmailAlreadyUsedMessage(String email) {
    // The literal <br> means this text is meant for a component that renders HTML; wrapHtml would
    // not add it.
    return String.format(
        "The email %s has already been used for a trial.<br>" +
            "Enter a license key to continue using JRebel.",
        email
    );
  }

  /**
   * Blank input returns "". Otherwise the checks run in order and the first match wins: field
   * errors first, then name-resolution failures, then any text containing "Exception". Anything
   * else is returned unchanged.
   */
  public static String processMessage(String message, InvalidCallback invalidCallback) {
    if (StringUtils.isBlank(message)) {
      return "";
    }

    // Field mapping applies only when the quoted word "revalidate" appears. The first-name check
    // matches the bare text first_name, while the other fields must appear in double quotes.
    if (message.contains("\"revalidate\"")) {
      if (message.contains("first_name")) {
        invalidCallback.invalidField("first_name");
        return ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING;
      }
      else if (message.contains("\"last_name\"")) {
        invalidCallback.invalidField("last_name");
        return ERR_TRIAL_ACTIVATION_LASTNAME_MISSING;
      }
      else if (message.contains("\"phone\"")) {
        invalidCallback.invalidField("phone");
        return ERR_TRIAL_ACTIVATION_PHONE_MISSING;
      }
      else if (message.contains("\"organization\"")) {
        invalidCallback.invalidField("organization");
        return ERR_TRIAL_ACTIVATION_COMPANY_MISSING;
      }
      else if (message.contains("\"email\"")) {
        // The field is reported for both email outcomes. Which message is returned then depends
        // only on the phrase "already used".
        invalidCallback.invalidField("email");

        if (message.contains("already used")) {
          return ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED;
        }

        return ERR_TRIAL_ACTIVATION_EMAIL_INVALID;
      }
    }

    // These are host-lookup failure texts. For "host.example: Name or service not known", the
    // server shown is "host.example".
    if (message.contains("nodename nor servname provided") || message.contains("Name or service not known")) {
      return ERR_UNABLE_TO_CONNEXT_TO_SERVER.replace("$server", message.substring(0, message.indexOf(":")));
    }
    else if (message.contains("Exception")) {
      return "Connection failed, please try again.";
    }

    return message;
  }

  /**
   * Lets the form highlight a field. It is called at most once per processMessage call, with one
   * of "first_name", "last_name", "phone", "organization" or "email".
   */
  public interface InvalidCallback {

    void invalidField(String fieldId);

  }

  /**
   * For a server license, the end date comes from the license server's validity rather than from
   * the license itself.
   */
  private static Calendar getValidUntil(LicensingStatus licensingStatus) {
    if (licensingStatus.hasServerLicense()) {
      return licensingStatus.license.getLicenseServerLicenseValidUntil();
    }
    return licensingStatus.license.getValidUntil();
  }
}
