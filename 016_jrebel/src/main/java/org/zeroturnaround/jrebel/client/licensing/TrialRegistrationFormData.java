/*
 * Collects a user's trial sign-up details and renders them as a URL query string. The string also
 * carries environment facts from system properties and the client settings. preFilled seeds the
 * names from the cached operating-system user and leaves the other fields empty and the GUID null.
 * setGuid and setAutoActivateTrial can change the remaining mutable state before toString is
 * called. isDataValidForRegistration checks that the required fields are filled.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.common.reporting.EclipseOptimizerUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.OsUser;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * Data object for acquiring a trial by filling out a form
 */
public class TrialRegistrationFormData {
  private final String firstName;
  private final String lastName;
  private final String email;
  private final String phone;
  private final String company;
  /**
   * Mutable, unlike the other fields, so it can be set via setGuid after preFilled leaves it null.
   */
  private String installationGuid;
  /**
   * Defaults to false; when true, toString tags the request as an automatic optimizer
   * registration.
   */
  private boolean isAutoActivateTrial;

  public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String company, String installationGuid) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.company = company;
    this.installationGuid = installationGuid;
  }

  /**
   * @return a trial registration form data object with values pre-filled from the operating system user
   */
  public static TrialRegistrationFormData preFilled() {
    OsUser user = OsUser.getCached();

    // Missing OS names become empty strings, so a pre-filled form fails isDataValidForRegistration
    // until the user supplies email, company and any missing name.
    TrialRegistrationFormData formData = new TrialRegistrationFormData(
        user.getFirstName() != null ? user.getFirstName() : "", // first name
        user.getLastName() != null ? user.getLastName() : "", // last name
        "", // email
        "", // phone
        "", // company
        null);

    return formData;
  }

  /**
   * URL-encodes as UTF-8, so "Ann Lee" becomes "Ann+Lee" and "a&b" becomes "a%26b". A null input
   * stays null, and if encoding throws, the unencoded string is returned.
   */
  private static String tourl(final String str) {
    if (str == null)
      return null;
    try {
      return URLEncoder.encode(str, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return str;
    }
  }

  @Override
  public String toString() {
    // Every value is encoded before appending, so user input cannot inject extra parameters. A
    // null value is appended by StringBuilder as the text "null", so an unset GUID yields
    // "&guid=null".
    StringBuilder result = new StringBuilder();

    result.append("?referer_url=IDE");
    result.append("&email=").append(tourl(this.email));
    result.append("&first_name=").append(tourl(this.firstName));
    result.append("&last_name=").append(tourl(this.lastName));
    result.append("&phone=").append(tourl(this.phone));
    result.append("&organization=").append(tourl(this.company));
    result.append("&output_format=json");
    // The OS name is sent twice, under client_os here and os-name further down.
    result.append("&client_os=").append(tourl(System.getProperty("os.name")));
    result.append("&guid=").append(tourl(this.installationGuid));

    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    result.append("&jrebel-version=").append(tourl(settings.getProperty("rebel.version")));
    result.append("&ide=").append(tourl(settings.getProperty("rebel.env.ide")));
    result.append("&ide-product=").append(tourl(settings.getProperty("rebel.env.ide.product")));
    result.append("&ide-version=").append(tourl(settings.getProperty("rebel.env.ide.version")));
    result.append("&jvm-version=").append(tourl(System.getProperty("java.version")));
    result.append("&jvm-vendor=").append(tourl(System.getProperty("java.vendor")));
    result.append("&os-name=").append(tourl(System.getProperty("os.name")));

    // The auto-activate flag wins; otherwise the optimizer tag is added only when an optimizer
    // version is found, and with neither the parameter is omitted.
    if (this.isAutoActivateTrial) {
      result.append("&registered_via=optimizer-auto");
    }
    else if (EclipseOptimizerUtil.getEclipseOptimizerVersion() != null) {
      result.append("&registered_via=optimizer");
    }

    return result.toString();
  }

  public String getFirstName() {
    return this.firstName;
  }

  public String getLastName() {
    return this.lastName;
  }

  public String getEmail() {
    return this.email;
  }

  public String getCompany() {
    return this.company;
  }

  public void setGuid(String guid) {
    this.installationGuid = guid;
  }

  public void setAutoActivateTrial(boolean isAutoActivateTrial) {
    this.isAutoActivateTrial = isAutoActivateTrial;
  }

  /**
   * Phone is not required; the other four values must be non-null and non-empty.
   */
  public boolean isDataValidForRegistration() {
    return StringUtils.isNotEmpty(this.firstName) &&
        StringUtils.isNotEmpty(this.lastName) &&
        StringUtils.isNotEmpty(this.email) &&
        StringUtils.isNotEmpty(this.company);
  }

}
