/*
 * Holds a subscription token, either parsed from a JSON server response or rebuilt from a
 * semicolon-separated string kept in local preferences. Times are kept as millisecond values and
 * converted to Calendars by computeDates, which must run after those fields are set.
 * verifySignature rebuilds a seven-part payload from the fields and checks it against the stored
 * signature, and the storage string uses the same part order, so a loaded token verifies the same
 * way. The status string decides how much is filled: only a success status reads the times,
 * license type and flags.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.lang.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringStyle;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class SubscriptionToken {

	private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

	// JSON keys
	private static final String resultCodeKey = "resultCode";
	private static final String tokenCreationTimeKey = "tokenCreationTime";
	private static final String recommendedUpdateTimeKey = "recommendedUpdateTime";
	private static final String expirationTimeKey = "expirationTime";
	private static final String productEndTimeKey = "productEndTime";
	private static final String randomnessFromServerKey = "randomnessFromServer";
	private static final String customerFullNameKey = "customerFullName";
	private static final String licenseTypeKey = "licenseType";
	private static final String licenseFlagsKey = "licenseFlags";
	private static final String productDescriptionKey = "productDescription";
	private static final String statisticsReportingModeKey = "statisticsReportingMode";
	private static final String messageToUserKey = "messageToUser";
	private static final String signatureKey = "signature";

	// Known License Flags
	private static String LICENSE_SERVER_FLAG = "LICENSE_SERVER_FLAG";
	private static String SOCIAL_FLAG = "SOCIAL_FLAG";

	// Known License Types
	private static String EVALUATION_LICENSE = "EVALUATION_LICENSE";
	private static String LIMITED_LICENSE = "LIMITED_LICENSE";
	private static String FULL_LICENSE = "FULL_LICENSE";

	private static String UNLICENSED = "UNLICENSED";

	// Response Statuses
	private static String responseStatusSuccess = "responseStatusSuccess";
	private static String responseStatusNoActiveProduct = "responseStatusNoActiveProduct";
	private static String responseStatusInvalidAuthenticationToken = "responseStatusInvalidAuthenticationToken";
	private static String responseStatusFailedToConnect = "responseStatusFailedToConnect";
	private static String responseStatusLimitExceeded = "responseStatusLimitExceeded";
	private static String responseStatusInstallationSignatureVerificationError = "responseStatusInstallationSignatureVerificationError";

	/**
	 * Compared by the is/has methods against the status constants; set to
	 * responseStatusFailedToConnect when the result code could not be read.
	 */
	public String status;
	private Long tokenCreationMillis;
	private Calendar tokenCreationDate;
	private Long recommendedUpdateMillis;
	private Calendar recommendedUpdateDate;
	private Long expirationMillis;
	private Calendar expirationDate;
	private Long productEndMillis;
	private Calendar productEndDate;
	private String customerFullName;
	private String licenseType; // FULL_LICENSE, LIMITED_LICENSE, EVALUATION_LICENSE
	private String licenseFlags; // Comma-separated license flags
	/**
	 * Stays null for non-success tokens, which hasFlag treats as having no flags.
	 */
	private List<String> licenseFlagList; // Separated string version of previous
	private String productDescription;
	private String messageToUser;
	private String statisticsReportingMode;
	private byte[] signature;
	private String installationGuid;
	private byte[] randomnessFromServer;
	/**
	 * Set only by the storage constructor; toString then omits randomnessFromServer.
	 */
	private boolean fromCache = false;

	/**
	 * Any exception while reading the result code or the optional message marks the token as
	 * failed to connect; exceptions from the field reads further down are not caught here.
	 */
	public SubscriptionToken(final JSONObject jsonObject, final String installationGuid) {
		this.installationGuid = installationGuid;
		try {
			this.status = JsonFields.getString(jsonObject, resultCodeKey);
			if(jsonObject.containsKey(messageToUserKey)) {
				this.messageToUser = JsonFields.getString(jsonObject, messageToUserKey);
			}
		} catch (Exception e) {
			this.status = responseStatusFailedToConnect;
		}
		if (isSuccess()) {
			this.tokenCreationMillis = JsonFields.getLong(jsonObject, tokenCreationTimeKey);
			this.recommendedUpdateMillis = JsonFields.getLong(jsonObject, recommendedUpdateTimeKey);
			this.expirationMillis = JsonFields.getLong(jsonObject, expirationTimeKey);
			this.productEndMillis = JsonFields.getLong(jsonObject, productEndTimeKey);
			this.productDescription = JsonFields.getString(jsonObject, productDescriptionKey);
			this.statisticsReportingMode = JsonFields.getString(jsonObject, statisticsReportingModeKey);
			// Runs after the four millisecond fields are read so the Calendars reflect them.
			computeDates();
			this.customerFullName = StringUtils.trimToEmpty(JsonFields.getString(jsonObject, customerFullNameKey));
			this.licenseType = StringUtils.trimToEmpty(JsonFields.getString(jsonObject, licenseTypeKey));
			this.signature = JsonFields.getBytes(jsonObject, signatureKey);
			this.randomnessFromServer = JsonFields.getBytes(jsonObject, randomnessFromServerKey);
			this.licenseFlags = StringUtils.trimToEmpty(JsonFields.getString(jsonObject, licenseFlagsKey));
			// An empty flags value splits into one empty string, so every named flag still tests
			// false; "LICENSE_SERVER_FLAG,SOCIAL_FLAG" gives two entries, and spaces around commas
			// are kept and then fail to match.
			this.licenseFlagList = Arrays.asList(licenseFlags.split(","));
		} else {
			// Non-success responses keep only signature and randomness; the other fields stay
			// null.
			this.randomnessFromServer = JsonFields.getBytes(jsonObject, randomnessFromServerKey);
			this.signature = JsonFields.getBytes(jsonObject, signatureKey);
		}
		if (isLimitExceeded()) {
			logger.warnEcho("");
			logger.warnEcho("!!! WARNING WARNING WARNING");
			logger.warnEcho("");
			logger.warnEcho("While requesting for a subscription token, the server responded that the limit is exceeded.");
			logger.warnEcho("This means the server has already issued you too many subscription tokens that are not yet invalid.");
			logger.warnEcho("Sending further tokens is blocked to prevent account abuse.");
			logger.warnEcho("If you think this is an error, please contact support@licensing.example.");
			logger.warnEcho("");
			logger.warnEcho("!!! WARNING WARNING WARNING");
			logger.warnEcho("");
		}
	}

	/**
	 * Used for creating subscription token from local storage.
	 */
	private SubscriptionToken(
			final String data, final String ownerName, final Long productEndMillis,
			final String productDescription, final String messageToUser, final byte[] sig
	) {
		// Expects seven parts in getSignedPayload order: creation, recommended update and
		// expiration millis, flags, type, installation GUID, Base64 randomness. Fewer parts throw
		// ArrayIndexOutOfBoundsException and non-numeric times throw NumberFormatException, both
		// reaching the caller of loadFromStorage.
		final String[] dataParts = data.split(";");
		this.licenseFlags = dataParts[3];
		this.licenseType = dataParts[4];
		this.installationGuid = dataParts[5];
		this.randomnessFromServer = Base64Codec.decode(dataParts[6]);
		this.licenseFlagList = Arrays.asList(this.licenseFlags.split(","));
		final String tokenCreationTimeStr = dataParts[0];
		final String recommendedUpdateTimeStr = dataParts[1];
		final String expirationTimeStr = dataParts[2];
		this.tokenCreationMillis = Long.valueOf(tokenCreationTimeStr);
		this.recommendedUpdateMillis = Long.valueOf(recommendedUpdateTimeStr);
		this.expirationMillis = Long.valueOf(expirationTimeStr);
		this.productEndMillis = productEndMillis;
		this.productDescription = productDescription;
		this.messageToUser = messageToUser;
		this.signature = sig;
		computeDates();
		this.customerFullName = ownerName;
		// A stored token counts as a success, so isSuccess and the detailed toString apply.
		this.status = responseStatusSuccess;
		this.fromCache = true;
	}

	/**
	 * Every field except status stays null.
	 */
	private SubscriptionToken(final String status) {
		this.status = status;
	}

	public byte[] getSignature() {
		return this.signature;
	}

	public Calendar getExpirationDate() {
		return this.expirationDate;
	}

	public String getCustomerName() {
		return this.customerFullName;
	}

	public Long getProductEndMillis() {
		return this.productEndMillis;
	}

	public Long getExpirationMillis() {
		return this.expirationMillis;
	}

	public String getProductDescription() {
		return this.productDescription;
	}

	public String getMessageToUser() {
		return messageToUser;
	}

	public boolean verifySignature() {
		final String stringSignedByServer = getSignedPayload();
		// The payload is logged at info level before the check; both a failed check and a thrown
		// exception give false.
		logger.info("String signed by server (probably) was: '"+stringSignedByServer+"'");
		try {
			if (!SignatureVerifier.verifyString(stringSignedByServer, this.signature)) {
				logger.info("Signature verification exception");
				return false;
			} else {
				logger.info("Signature ok!");
				return true;
			}
		} catch (final Exception e) {
			logger.error(e);
			return false;
		}
	}

	public boolean isSuccess() {
		return responseStatusSuccess.equals(this.status);
	}

	private boolean isFailedToConnect() {
		return responseStatusFailedToConnect.equals(this.status);
	}

	public boolean isInvalidAuthenticationToken() {
		return responseStatusInvalidAuthenticationToken.equals(this.status);
	}

	public boolean hasNoActiveProduct() {
		return responseStatusNoActiveProduct.equals(this.status);
	}

	public boolean isLimitExceeded() {
		return responseStatusLimitExceeded.equals(this.status);
	}

	public boolean isInstallationSignatureError() {
		return responseStatusInstallationSignatureVerificationError.equals(this.status);
	}

	/**
	 * Checks that the signature of the token is valid and not yet expired.
	 */
	public boolean isValidAndNotExpired() {
		try {
			if (!this.verifySignature()) {
				return false;
			} else {
				final Calendar now = Calendar.getInstance();
				// Calendar.before returns false for a null argument, so a token without an
				// expiration date counts as expired; any exception also gives false.
				return now.before(this.expirationDate);
			}
		}
		catch (final Exception e) {
			return false;
		}
	}

	private boolean isRecommendedUpdateDue() {
		final Calendar now = Calendar.getInstance();
		// Likewise false when no recommended update date is set.
		return now.after(this.recommendedUpdateDate);
	}

	/**
	 * Returns the payload that was part of the signature of the token sent by the server.
	 */
	public String getSignedPayload() {
		// Order and separators must match both what the server signed and what the storage
		// constructor parses; changing either breaks verification of cached tokens.
		return this.tokenCreationMillis + ";"
				+ this.recommendedUpdateMillis + ";"
				+ this.expirationMillis + ";"
				+ this.licenseFlags + ";"
				+ this.licenseType + ";"
				+ this.installationGuid + ";"
				+ Base64Codec.encode(randomnessFromServer);
	}

	private boolean hasLicenseServerFlag() {
		return hasFlag(LICENSE_SERVER_FLAG);
	}

	private boolean hasSocialFlag() {
		return hasFlag(SOCIAL_FLAG);
	}

	private boolean hasFlag(final String flag) {
		// An exact, case-sensitive match against the split list.
		if ( this.licenseFlagList == null || !this.licenseFlagList.contains(flag) ) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True, if the license is granted for evaluation.
	 * Read from the licenseType field.
	 */
	public boolean isEvaluationLicense() {
		return EVALUATION_LICENSE.equals(this.licenseType);
	}

	/**
	 * True, if the license is granted with limitations.
	 * Read from the licenseType field.
	 */
	public boolean isLimitedLicense() {
		return LIMITED_LICENSE.equals(this.licenseType);
	}

	/**
	 * True, if the license is a full license.
	 * Read from the licenseType field.
	 */
	public boolean isFullLicense() {
		return FULL_LICENSE.equals(this.licenseType);
	}

	public String getStatisticsReportingMode() {
		return this.statisticsReportingMode;
	}

	public LicenceType getLicenceType() {
		if (FULL_LICENSE.equals(this.licenseType)) {
			return LicenceType.FULL;
		} else if (LIMITED_LICENSE.equals(this.licenseType)) {
			return LicenceType.PERSONAL;
		} else if (EVALUATION_LICENSE.equals(this.licenseType)) {
			return LicenceType.EVALUATION;
		} else {
			// LIMITED_LICENSE maps to PERSONAL above; any other value, including empty or null,
			// lands here.
			return LicenceType.UNLICENSED;
		}
	}

	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).append("requestResult", this.status);
		// Non-success tokens show only the status.
		if (isSuccess()) {
			builder.append("tokenCreationTime", DateConverter.format(this.tokenCreationDate));
			builder.append("recommendedUpdateTime", DateConverter.format(this.recommendedUpdateDate));
			builder.append("expirationTime", DateConverter.format(this.expirationDate));
			builder.append("productEndTime", DateConverter.format(this.productEndDate));
			builder.append("customerFullName", this.customerFullName);
			if (!this.fromCache) {
				builder.append("randomnessFromServer", Base64Codec.encode(this.randomnessFromServer));
			}
		}
		return builder.toString();
	}

	private void computeDates() {
		this.tokenCreationDate = DateConverter.toCalendar(this.tokenCreationMillis);
		this.recommendedUpdateDate = DateConverter.toCalendar(this.recommendedUpdateMillis);
		this.expirationDate = DateConverter.toCalendar(this.expirationMillis);
		this.productEndDate = DateConverter.toCalendar(this.productEndMillis);
	}

	/**
	 * Loads the subscription token saved by a previous run.
	 * Returns null if no token or signature is stored.
	 */
	public static SubscriptionToken loadFromStorage() {
		final String subscriptionResultString = LicensePreferences.loadSubscriptionToken();
		final byte[] sig = LicensePreferences.loadSubscriptionSignature();
		final String ownerName = LicensePreferences.loadSubscriptionOwner();
		final Long productEndMillis = LicensePreferences.loadProductEnd();
		final String messageToUser = LicensePreferences.loadMessageToUser();
		final String productDescription = LicensePreferences.loadSubscriptionDescription();
		// Only the token string and signature are required; owner, product end, message and
		// description may be null and pass through unchanged, and parse errors in the stored
		// string propagate.
		if (subscriptionResultString != null && sig != null) {
			logger.trace("Signature of subscription token read from local storage is OK");
			final SubscriptionToken fromLocalStorage = new SubscriptionToken(subscriptionResultString, ownerName, productEndMillis, productDescription, messageToUser, sig);
			return fromLocalStorage;
		}
		return null;
	}

}
