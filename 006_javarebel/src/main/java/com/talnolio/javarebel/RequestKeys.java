package com.talnolio.javarebel;

/**
 * Field names written into License Server requests. The string values must match the names the
 * server expects.
 */
interface RequestKeys {

	String usernameKey = "username";
	String guidKey = "guid";
	String oldGuidKey = "oldGuid";
	String clientTimeKey = "clientTime";
	String tokenKey = "token";
	String durationKey = "duration";
	String redeploysKey = "redeploys";
	String randomnessKey = "randomness";
	String offlineKey = "offline";
	String offlineDaysKey = "offlineDays";
	String rebelVersionKey = "rebelVersion";
	String clientProtocolVersionKey = "clientProtocolVersion";
	String signatureKey = "signature";
	String definedUserIdKey = "definedUserId";
    String productKey = "product";

}
