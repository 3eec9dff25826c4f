/*
 * Names the keys read from License Server JSON responses. ServerResponse and its nested
 * LeaseResponse look up every value through these constants. The interface is public, so code
 * outside the package can use the same names.
 */
package com.talnolio.javarebel;

/**
 * Keys used in Json responses received from the backend.
 */
public interface ResponseKeys {

	public static final String STATUS_CODE = "statusCode";
	
	public static final String MSG = "msg";
	
	public static final String STATUS_MESSAGE = "statusMessage";
	
	public static final String ID = "id";
	
	public static final String SIGNATURE = "signature";

	public static final String SERVER_RANDOMNESS = "serverRandomness";
	
	/**
	 * VALID_FROM and VALID_UNTIL bound the lease itself, while the LICENSE_ pair below bounds the
	 * license; LeaseResponse reads all four as Long values and turns them into Calendar objects.
	 */
	public static final String VALID_FROM = "validFrom";
	
	public static final String VALID_UNTIL = "validUntil";
	
	public static final String LICENSE_VALID_FROM = "licenseValidFrom";
	
	public static final String LICENSE_VALID_UNTIL = "licenseValidUntil";

	public static final String COMPANY = "company";

	public static final String SERVER_VERSION = "serverVersion";

	public static final String SERVER_PROTOCOL_VERSION = "serverProtocolVersion";

	public static final String OFFLINE = "offline";

	public static final String ORDER_ID = "orderId";

	public static final String LICENSE_TYPE = "licenseType";

	public static final String GROUP_TYPE = "groupType";

	public static final String SERVER_GUID = "serverGuid";

	/**
	 * This key holds a JSON array, which LeaseResponse copies into its zeroIds list.
	 */
	public static final String ZERO_IDS = "zeroIds";

	public static final String SEAT_POOL_TYPE = "seatPoolType";

	public static final String EVALUATION_LICENSE = "evaluationLicense";
	
}
