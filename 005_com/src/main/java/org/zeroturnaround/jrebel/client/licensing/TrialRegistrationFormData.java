/*
 * Holds the fields of a trial registration form and turns them into a URL query string. A form is
 * built either from explicit values or by preFilled, which fills only the name fields; the
 * installation GUID and registration channel can be supplied later through setters. toString
 * merges the form fields with client settings and JVM system properties, encoding each value, and
 * isDataValidForRegistration checks the required fields.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.OsUser;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class TrialRegistrationFormData {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TrialRegistrationFormData.class);

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String phone;
  private final String company;

  /**
   * Not final: preFilled leaves the GUID null for setGuid to fill later, and registeredVia is set
   * only through its setter.
   */
  private String installationGuid;
  private String registeredVia;

  public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String company, String installationGuid) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.company = company;
    this.installationGuid = installationGuid;
  }

  /**
   * Names missing from the cached OS user become empty strings, so the name fields are never null.
   * Email and company start empty and the fields are final, so isDataValidForRegistration stays
   * false for this form.
   */
  public static TrialRegistrationFormData preFilled() {
    OsUser u = OsUser.getCached();
    return new TrialRegistrationFormData(
      u.getFirstName() != null ? u.getFirstName() : "",
      u.getLastName() != null ? u.getLastName() : "",
      "",
      "",
      "",
      null
    );
  }

  /**
   * Encodes one value as UTF-8 form data, so "Mary Ann" becomes "Mary+Ann" and "a&b" becomes
   * "a%26b". A null value stays null, and if encoding throws, the raw text is logged and returned.
   */
  private static String toUrl(String str) {
    if (str == null) {
      return null;
    } else {
      try {
        return URLEncoder.encode(str, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        log.error("Failed to encode {}", str, ex);
        return str;
      }
    }
  }

  /**
   * Turns form to query string
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // Parameters follow a fixed order; only the first starts with a question mark, and client_os
    // and os.name both carry the same system property.
    result.append("?referer_url=IDE");
    result.append("&email=").append(toUrl(email));
    result.append("&first_name=").append(toUrl(firstName));
    result.append("&last_name=").append(toUrl(lastName));
    result.append("&phone=").append(toUrl(phone));
    result.append("&organization=").append(toUrl(company));
    result.append("&output_format=json");
    result.append("&client_os=").append(toUrl(System.getProperty("os.name")));
    result.append("&guid=").append(toUrl(installationGuid));
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    result.append("&jrebel-version=").append(toUrl(settings.getProperty("rebel.version")));
    result.append("&ide=").append(toUrl(settings.getProperty("rebel.env.ide")));
    result.append("&ide-product=").append(toUrl(settings.getProperty("rebel.env.ide.product")));
    result.append("&ide-version=").append(toUrl(settings.getProperty("rebel.env.ide.version")));
    result.append("&jvm.version=").append(toUrl(System.getProperty("java.version")));
    result.append("&jvm.vendor=").append(toUrl(System.getProperty("java.vendor")));
    result.append("&os.name=").append(toUrl(System.getProperty("os.name")));
    return result.toString();
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmail() {
    return email;
  }

  public String getCompany() {
    return company;
  }

  public void setGuid(String guid) {
    installationGuid = guid;
  }

  public void setRegisteredVia(String registeredVia) {
    this.registeredVia = registeredVia;
  }
  /**
   * An explicitly set value wins; otherwise the channel comes from the first optimizer version
   * OptimizerUtil reports, and null means neither version was found.
   */
  @Nullable
  public String getRegisteredVia() {
    if(registeredVia != null){
      return registeredVia;
    }else if(OptimizerUtil.getEclipseOptimizerVersion() != null){
      return "optimizer";
    }else if(OptimizerUtil.getIntellijOptimizerVersion() != null){
      return "optimizer-for-intellij";
    }else{
      return null;
    }
  }

  /**
   * Phone is the only form field not required; a null or empty first name, last name, email or
   * company fails the check.
   */
  public boolean isDataValidForRegistration() {
    return StringUtils.isNotEmpty(firstName) &&
      StringUtils.isNotEmpty(lastName) &&
      StringUtils.isNotEmpty(email) &&
      StringUtils.isNotEmpty(company);
  }

}
