/*
 * Holds one snapshot of license state as the Licensing.SDKLicenseInfo value type, filled in
 * through the nested Builder. Callers set values on a Builder with chained calls, then call build,
 * which hands the builder to the private constructor to copy each value into a final field of a
 * new instance. After construction each getter returns its stored value unchanged. The only state
 * that can change is the extra properties table, which starts empty for each instance and is
 * filled only through the two setExtra methods. Nothing checks that fields agree with each other,
 * such as the validity dates or the string forms of the type and source codes.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class SDKLicenseInfoImpl implements Licensing.SDKLicenseInfo {

  /**
   * Fixed serialization version for this Serializable type; changing it makes instances serialized
   * earlier fail to deserialize into this class.
   */
  private static final long serialVersionUID = 628L;

  private final String uid;
  private final int licenseSource;
  private final int licenseType;
  private final boolean valid;
  /**
   * Calendar objects are mutable and are kept as the same references the builder held, so changing
   * one after build also changes what this instance reports.
   */
  private final Calendar validFrom;
  private final Calendar validUntil;
  private final String licenseeName;
  private final String firstName;
  private final String lastName;
  private final String licenseeOrganization;
  private final String additionalInfo;
  private final String email;
  private final File licenseFile;
  private final URI licenseLocation;
  private final boolean offlineLease;
  private final String errorMessage;
  private final String orderId;
  private final String guid;
  private final int lsTokenType;
  /**
   * The only field not taken from the builder: each instance gets its own empty table, so keys set
   * on one instance never show on another built from the same builder.
   */
  private final Properties extra;
  private final boolean areSeatsUnlimited;
  private final int numberOfSeats;
  /**
   * Stored exactly as the builder was given them; nothing here derives them from licenseType or
   * licenseSource, so a builder that sets only the numeric codes leaves these null.
   */
  private final String typeAsString;
  private final String sourceAsString;
  private final boolean isLicenseSourceRemoting;
  private final String ide;
  private final String activationTimestamp;
  private final String myJRebelAuthenticationCode;
  private final String licenseServerVersion;
  private final String licenseServerGuid;
  /**
   * The same list reference the builder held, not a copy; null when the builder never set it.
   */
  private final List<String> zeroIds;
  private final String licenseServerSeatPoolType;
  
  private final boolean licenseServerIsEvaluationLicense;
  private final Calendar licenseServerLicenseValidFrom;
  private final Calendar licenseServerLicenseValidUntil;

  /**
   * Private, so instances come only from Builder.build. Each builder value is read once here, so
   * later setter calls on the builder do not reach this instance, though Calendar and List objects
   * stay shared.
   */
  private SDKLicenseInfoImpl(Builder builder) {
    this.uid = builder.uid;
    this.guid = builder.guid;
    this.licenseSource = builder.licenseSource;
    this.licenseType = builder.licenseType;
    this.valid = builder.valid;
    this.validFrom = builder.validFrom;
    this.validUntil = builder.validUntil;
    this.licenseeName = builder.licenseeName;
    this.licenseeOrganization = builder.licenseeOrganization;
    this.additionalInfo = builder.additionalInfo;
    this.email = builder.email;
    this.licenseFile = builder.licenseFile;
    this.offlineLease = builder.offlineLease;
    this.licenseLocation = builder.licenseLocation;
    this.errorMessage = builder.errorMessage;
    this.orderId = builder.orderId;
    this.lsTokenType = builder.lsTokenType;
    this.extra = new Properties();
    this.areSeatsUnlimited = builder.areSeatsUnlimited;
    this.numberOfSeats = builder.numberOfSeats;
    this.typeAsString = builder.typeAsString;
    this.sourceAsString = builder.sourceAsString;
    this.isLicenseSourceRemoting = builder.isLicenseSourceRemoting;
    this.ide = builder.ide;
    this.activationTimestamp = builder.activationTimestamp;
    this.myJRebelAuthenticationCode = builder.myJRebelAuthenticationCode;
    this.licenseServerVersion = builder.licenseServerVersion;
    this.licenseServerGuid = builder.licenseServerGuid;
    this.zeroIds = builder.zeroIds;
    this.firstName = builder.firstName;
    this.lastName = builder.lastName;
    this.licenseServerSeatPoolType = builder.licenseServerSeatPoolType;
    this.licenseServerIsEvaluationLicense = builder.licenseServerIsEvaluationLicense;
    this.licenseServerLicenseValidFrom = builder.licenseServerLicenseValidFrom;
    this.licenseServerLicenseValidUntil = builder.licenseServerLicenseValidUntil;
  }

  @Override
  public String getUid() {
    return this.uid;
  }

  @Override
  public String getGuid() {
    return this.guid;
  }

  @Override
  public int getLicenseSource() {
    return this.licenseSource;
  }

  @Override
  public int getLicenseType() {
    return this.licenseType;
  }

  @Override
  public boolean isValid() {
    return this.valid;
  }

  @Override
  public Calendar getValidFrom() {
    return this.validFrom;
  }

  @Override
  public Calendar getValidUntil() {
    return this.validUntil;
  }

  @Override
  public String getLicenseeName() {
    return this.licenseeName;
  }

  @Override
  public String getFirstName() {
    return this.firstName;
  }

  @Override
  public String getLastName() {
    return this.lastName;
  }

  @Override
  public String getLicenseeOrganization() {
    return this.licenseeOrganization;
  }

  @Override
  public String getAdditionalInfo() {
    return this.additionalInfo;
  }

  @Override
  public String getEMail() {
    return this.email;
  }

  @Override
  public File getLicenseFile() {
    return this.licenseFile;
  }

  @Override
  public boolean isOfflineLease() {
    return this.offlineLease;
  }

  @Override
  public URI getLicenseLocation() {
    return this.licenseLocation;
  }

  @Override
  public String getErrorMessage() {
    return this.errorMessage;
  }

  @Override
  public String getOrderId() {
    return this.orderId;
  }

  @Override
  public int getLsTokenType() {
    return this.lsTokenType;
  }

  @Override
  public String getExtra(String key) {
    // The null default makes a missing key return null; this table is created with no defaults
    // table, so only keys put in through setExtra are found.
    return this.extra.getProperty(key, null);
  }

  /**
   * A null argument is ignored. Walks keys() of the given table, which lists its own entries but
   * not its defaults, and copies each through setExtra(String, String), so a key already present
   * here takes the new value. For example, with {a=1} here and {a=2, b=3} passed in, the result is
   * {a=2, b=3}.
   */
  @Override
  public void setExtra(Properties extra) {
    if (extra != null) {
      for (final Enumeration<?> keys = extra.keys(); keys.hasMoreElements();) {
        // The cast requires every key to be a String; a key of any other type throws
        // ClassCastException.
        final String key = (String) keys.nextElement();
        this.setExtra(key, extra.getProperty(key));
      }
    }
  }

  @Override
  public void setExtra(String key, String value) {
    // Properties.setProperty puts into the underlying Hashtable, which rejects a null key or value
    // with NullPointerException.
    this.extra.setProperty(key, value);
  }

  @Override
  public boolean areSeatsUnlimited() {
    return this.areSeatsUnlimited;
  }

  @Override
  public int getNumberOfSeats() {
    return this.numberOfSeats;
  }

  @Override
  public String getTypeAsString() {
    return this.typeAsString;
  }

  @Override
  public String getSourceAsString() {
    return this.sourceAsString;
  }

  @Override
  public String getIde() {
    return this.ide;
  }

  @Override
  public String getActivationTimestamp() {
    return this.activationTimestamp;
  }

  @Override
  public String getMyJRebelAuthenticationCode() {
    return this.myJRebelAuthenticationCode;
  }

  @Override
  public boolean isLicenseSourceRemoting() {
    return this.isLicenseSourceRemoting;
  }

  @Override
  public String getLicenseServerVersion() {
    return this.licenseServerVersion;
  }

  @Override
  public String getLicenseServerGuid() {
    return this.licenseServerGuid;
  }
  
  @Override
  public List<String> getZeroIds() {
    return this.zeroIds;
  }

  @Override
  public String getLicenseServerSeatPoolType() {
    return this.licenseServerSeatPoolType;
  }

  @Override
  public boolean isLicenseServerIsEvaluationLicense() {
    return this.licenseServerIsEvaluationLicense;
  }

  @Override
  public Calendar getLicenseServerLicenseValidFrom() {
    return this.licenseServerLicenseValidFrom;
  }

  @Override
  public Calendar getLicenseServerLicenseValidUntil() {
    return this.licenseServerLicenseValidUntil;
  }

  /**
   * Collects values for one SDKLicenseInfoImpl. Each setter returns this so calls chain, and build
   * can be called more than once to get separate instances that share any Calendar or List objects
   * set here.
   */
  public static class Builder {

    private String uid;
    /**
     * Values left unset keep these defaults: source none (0), type unlicensed, and token type
     * unspecified (-1). Booleans are false, numberOfSeats is 0 and object fields are null, so a
     * bare new Builder().build() reports valid as false with no licensee data.
     */
    private int licenseSource = LICENSE_SOURCE_NONE;
    private int licenseType = LICENSE_TYPE_UNLICENSED;
    private boolean valid;
    private Calendar validFrom;
    private Calendar validUntil;
    private String licenseeName;
    private String firstName;
    private String lastName;
    private String licenseeOrganization;
    private String additionalInfo;
    private String email;
    private File licenseFile;
    private URI licenseLocation;
    private boolean offlineLease;
    private String errorMessage;
    private String orderId;
    private String guid;
    private int lsTokenType = LS_TOKEN_TYPE_UNSPECIFIED;
    private boolean areSeatsUnlimited;
    private int numberOfSeats;
    private String typeAsString;
    private String sourceAsString;
    private boolean isLicenseSourceRemoting;
    private String ide;
    private String activationTimestamp;
    private String myJRebelAuthenticationCode;
    private String licenseServerVersion;
    private String licenseServerGuid;
    private List<String> zeroIds;
    private String licenseServerSeatPoolType;
    private boolean licenseServerIsEvaluationLicense;
    private Calendar licenseServerLicenseValidFrom;
    private Calendar licenseServerLicenseValidUntil;

    public Builder uid(String uid) {
      this.uid = uid;
      return this;
    }

    public Builder licenseSource(int licenseSource) {
      this.licenseSource = licenseSource;
      return this;
    }

    public Builder licenseType(int licenseType) {
      this.licenseType = licenseType;
      return this;
    }

    public Builder valid(boolean valid) {
      this.valid = valid;
      return this;
    }

    public Builder validFrom(Calendar validFrom) {
      this.validFrom = validFrom;
      return this;
    }

    public Builder validUntil(Calendar validUntil) {
      this.validUntil = validUntil;
      return this;
    }

    public Builder licenseeName(String licenseeName) {
      this.licenseeName = licenseeName;
      return this;
    }

    public Builder firstName(String firstName) {
      this.firstName = firstName;
      return this;
    }

    public Builder lastName(String lastName) {
      this.lastName = lastName;
      return this;
    }

    public Builder licenseeOrganization(String licenseeOrganization) {
      this.licenseeOrganization = licenseeOrganization;
      return this;
    }

    public Builder additionalInfo(String additionalInfo) {
      this.additionalInfo = additionalInfo;
      return this;
    }

    public Builder email(String email) {
      this.email = email;
      return this;
    }

    public Builder licenseFile(File licenseFile) {
      this.licenseFile = licenseFile;
      return this;
    }

    public Builder licenseLocation(URI licenseLocation) {
      this.licenseLocation = licenseLocation;
      return this;
    }
    /**
     * Parses the text into a URI. A malformed string turns the checked URISyntaxException into a
     * RuntimeException wrapping it, and a null string makes the URI constructor throw
     * NullPointerException. For example, "file:/tmp/a.lic" parses, while "a b" fails on the space.
     */
    public Builder licenseLocation(String licenseLocation) {
      try {
        this.licenseLocation = new URI(licenseLocation);
        return this;
      }
      catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
    }
    public Builder offlineLease(boolean offlineLease) {
      this.offlineLease = offlineLease;
      return this;
    }

    public Builder errorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    public Builder orderId(String orderId) {
      this.orderId = orderId;
      return this;
    }

    public Builder guid(String guid) {
      this.guid = guid;
      return this;
    }

    public Builder lsTokenType(int lsTokenType) {
      this.lsTokenType = lsTokenType;
      return this;
    }

    public Builder areSeatsUnlimited(boolean areSeatsUnlimited) {
      this.areSeatsUnlimited = areSeatsUnlimited;
      return this;
    }

    public Builder numberOfSeats(int numberOfSeats) {
      this.numberOfSeats = numberOfSeats;
      return this;
    }

    public Builder typeAsString(String typeAsString) {
      this.typeAsString = typeAsString;
      return this;
    }

    public Builder sourceAsString(String sourceAsString) {
      this.sourceAsString = sourceAsString;
      return this;
    }

    /**
     * Sets the value that isLicenseSourceRemoting reports; the setter name leaves out the is
     * prefix of the field.
     */
    public Builder licenseSourceRemoting(boolean isLicenseSourceRemoting) {
      this.isLicenseSourceRemoting = isLicenseSourceRemoting;
      return this;
    }

    public Builder ide(String ide) {
      this.ide = ide;
      return this;
    }

    public Builder activationTimestamp(String activationTimestamp) {
      this.activationTimestamp = activationTimestamp;
      return this;
    }

    public Builder myJRebelAuthenticationCode(String myJRebelAuthenticationCode) {
      this.myJRebelAuthenticationCode = myJRebelAuthenticationCode;
      return this;
    }

    public Builder licenseServerVersion(String licenseServerVersion) {
      this.licenseServerVersion = licenseServerVersion;
      return this;
    }

    public Builder licenseServerGuid(String licenseServerGuid) {
      this.licenseServerGuid = licenseServerGuid;
      return this;
    }

    /**
     * Keeps the given list reference itself, so the built instance returns that same list and sees
     * any later change to it.
     */
    public Builder zeroIds(List<String> zeroIds) {
      this.zeroIds = zeroIds;
      return this;
    }

    public Builder licenseServerSeatPoolType(String licenseServerSeatPoolType) {
      this.licenseServerSeatPoolType = licenseServerSeatPoolType;
      return this;
    }

    public Builder licenseServerIsEvaluationLicense(boolean licenseServerIsEvaluationLicense) {
      this.licenseServerIsEvaluationLicense = licenseServerIsEvaluationLicense;
      return this;
    }

    public Builder licenseServerLicenseValidFrom(Calendar licenseServerLicenseValidFrom) {
      this.licenseServerLicenseValidFrom = licenseServerLicenseValidFrom;
      return this;
    }

    public Builder licenseServerLicenseValidUntil(Calendar licenseServerLicenseValidUntil) {
      this.licenseServerLicenseValidUntil = licenseServerLicenseValidUntil;
      return this;
    }

    /**
     * Each call makes a new instance from the builder's current values; the builder keeps its
     * values and can be changed and built again.
     */
    public SDKLicenseInfoImpl build() {
      return new SDKLicenseInfoImpl(this);
    }
  }

}
