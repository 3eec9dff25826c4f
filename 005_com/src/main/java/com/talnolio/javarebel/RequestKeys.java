/*
 * Holds the JSON key names used in request bodies sent to the License Server, one string constant
 * per key, so every request builder uses the same spelling.
 */
package com.talnolio.javarebel;

/**
 * Keys used in Json requests sent to the backend.
 */
interface RequestKeys {

	/**
	 * The interface is package-private, so only classes in this package can read these keys.
	 */
	public static final String USERNAME = "username";

	public static final String GUID = "guid";

	public static final String OLD_GUID = "oldGuid";

	public static final String CLIENT_TIME = "clientTime";

	public static final String TOKEN = "token";

	public static final String DURATION = "duration";

	public static final String REDEPLOYS = "redeploys";

	public static final String RANDOMNESS = "randomness";

	public static final String OFFLINE = "offline";

	public static final String OFFLINE_DAYS = "offlineDays";

	public static final String REBEL_VERSION = "rebelVersion";

	public static final String CLIENT_PROTOCOL_VERSION = "clientProtocolVersion";

	public static final String SIGNATURE = "signature";

	public static final String DEFINED_USER_ID = "definedUserId";

	public static final String PRODUCT = "product";

}
