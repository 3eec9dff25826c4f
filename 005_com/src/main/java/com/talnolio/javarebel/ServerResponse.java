/*
 * Turns a parsed JSON object from the License Server into typed Java fields. The base constructor
 * copies the shared status and server fields by casting each looked-up value. LicenseTypeResponse
 * adds a rule for deriving the seat type, and LeaseResponse adds the lease id, validity dates and
 * zero ids. A separate reflective path, fromJson with convertValue, fills any class that has a
 * no-argument constructor by matching field names to JSON keys.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.talnolio.licensing.SeatType;

/**
 * Basic Json response received by our services.
 */
public class ServerResponse {

	public String statusCode;

	public String statusMessage;

	public String message;

	public String company;

	public String serverVersion;

	public String serverProtocolVersion;

	public String serverRandomness;

	public String signature;

	public String serverGuid;

	public Long licenseType;

	public String groupType;

	ServerResponse(JSONObject json) {
		// A null object is rejected at once. A missing key only leaves its field null, but a value
		// of the wrong JSON type makes its cast throw ClassCastException.
		if (json == null) {
			throw new IllegalArgumentException("JSON is null");
		}
		statusCode = (String) json.get(ResponseKeys.STATUS_CODE);
		statusMessage = (String) json.get(ResponseKeys.STATUS_MESSAGE);
		message = (String) json.get(ResponseKeys.MSG);
		company = (String) json.get(ResponseKeys.COMPANY);
		serverVersion = (String) json.get(ResponseKeys.SERVER_VERSION);
		serverProtocolVersion = (String) json.get(ResponseKeys.SERVER_PROTOCOL_VERSION);
		signature = (String) json.get(ResponseKeys.SIGNATURE);
		serverRandomness = (String) json.get(ResponseKeys.SERVER_RANDOMNESS);
		serverGuid = (String) json.get(ResponseKeys.SERVER_GUID);
		licenseType = (Long) json.get(ResponseKeys.LICENSE_TYPE);
		groupType = (String) json.get(ResponseKeys.GROUP_TYPE);
	}
	
	public static final class LicenseTypeResponse extends ServerResponse {

		LicenseTypeResponse(JSONObject json) {
			super(json);
		}

		/**
		 * Returns seat type, taken from licenseType or, if missing, derived from groupType.
		 * 
		 * Returns -1 if both properties are missing.
		 */
		public final int getSeatType() {
			// licenseType wins when present; e.g. licenseType 3 with groupType "managed" yields 3.
			// Without it, "managed" maps to LS_MANAGED and any other group text maps to
			// LS_FLOATING.
			if (licenseType != null) {
				return licenseType.intValue();
			} else if (groupType != null) {
				return "managed".equals(groupType) ? SeatType.LS_MANAGED.getCode() : SeatType.LS_FLOATING.getCode();
			} else {
				return -1;
			}
		}

	}

	public static final class LeaseResponse extends ServerResponse {

		public final Long id;

		public final String orderId;

		public final boolean offline;
		
		public final Calendar validFrom;

		public final Calendar validUntil;
		
		public final Calendar licenseValidFrom;

		public final Calendar licenseValidUntil;
		
		public final List<String> zeroIds = new ArrayList<String>();

		public final String seatPoolType;

		public final boolean evaluationLicense;

		LeaseResponse(JSONObject json) {
			super(json);
			this.id = (Long) json.get(ResponseKeys.ID);
			this.orderId = (String) json.get(ResponseKeys.ORDER_ID);
			// Boolean.TRUE.equals turns a missing or non-boolean value into false instead of
			// failing.
			this.offline = Boolean.TRUE.equals(json.get(ResponseKeys.OFFLINE));
			// A missing date key passes null to DateConverter.toCalendar.
			this.validFrom = DateConverter.toCalendar((Long) json.get(ResponseKeys.VALID_FROM));
			this.validUntil = DateConverter.toCalendar((Long) json.get(ResponseKeys.VALID_UNTIL));
			this.licenseValidFrom = DateConverter.toCalendar((Long) json.get(ResponseKeys.LICENSE_VALID_FROM));
			this.licenseValidUntil = DateConverter.toCalendar((Long) json.get(ResponseKeys.LICENSE_VALID_UNTIL));
			// zeroIds starts empty and is filled only when the array is present, so it is never
			// null.
			JSONArray jsonzids = (JSONArray) json.get(ResponseKeys.ZERO_IDS);
			if (jsonzids != null) {
				zeroIds.addAll(jsonzids);
			}
			this.seatPoolType = (String) json.get(ResponseKeys.SEAT_POOL_TYPE);
			this.evaluationLicense = Boolean.TRUE.equals(json.get(ResponseKeys.EVALUATION_LICENSE));
		}

	}

	public ServerResponse() {
		// default constructor is needed, otherwise converting json to object fails
	}

	/**
	 * Creates c through its no-argument constructor, then reads the JSON key equal to each field
	 * declared directly on c, skipping inherited fields. Public fields are set directly. Other
	 * fields go through a public setter named after the field, e.g. setOrderId(String) for
	 * orderId. Any reflection or conversion error, including a missing setter, is wrapped in
	 * JsonParsingException.
	 */
	private static <T> T fromJson(Class<T> c, JSONObject json) throws JsonParsingException {
		try {
			T obj = c.newInstance();
			for (Field field : c.getDeclaredFields()) {
				String fieldName = field.getName();
				Class<?> type = field.getType();
				Object fieldValueFromJson = json.get(fieldName);
				if (Modifier.isPublic(field.getModifiers())) {
					field.set(obj, convertValue(type, fieldValueFromJson));
				} else {
					Method setter = c.getDeclaredMethod("set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1), type);
					if (Modifier.isPublic(setter.getModifiers())) {
						setter.invoke(obj, convertValue(type, fieldValueFromJson));
					}
				}
			}
			return obj;
		} catch (Exception e) { // reflection ex and json ex
			throw new JsonParsingException("Error parsing json!", e);
		}
	}

	private static <T> Object convertValue(Class<T> type, Object value) {
		
		if (value == null) {
			return null;
		}
		
		String typeName = type.getName();
		// Boolean types skip this chain and reach Boolean.valueOf at the end, so any text but
		// "true" (ignoring case) becomes false. Other types are parsed from value.toString(); e.g.
		// Long 42 for an int field becomes Integer 42, and non-numeric text throws
		// NumberFormatException.
		if (!(typeName.equals("boolean") || Boolean.class.getName().equals(typeName))) {
			if (typeName.equals("int") || Integer.class.getName().equals(typeName)) {
				return Integer.valueOf(value.toString());
			} else if (typeName.equals("short") || Short.class.getName().equals(typeName)) {
				return Short.valueOf(value.toString());
			} else if (typeName.equals("long") || Long.class.getName().equals(typeName)) {
				return Long.valueOf(value.toString());
			} else if (typeName.equals("float") || Float.class.getName().equals(typeName)) {
				return Float.valueOf(value.toString());
			} else if (typeName.equals("double") || Double.class.getName().equals(typeName)) {
				return Double.valueOf(value.toString());
			} else if (typeName.equals("char") || Character.class.getName().equals(typeName)) {
				// An empty string here throws StringIndexOutOfBoundsException.
				return value.toString().charAt(0);
			} else if (typeName.equals("byte") || Byte.class.getName().equals(typeName)) {
				return Byte.valueOf(value.toString());
			} else if (String.class.getName().equals(typeName)) {
				return value.toString();
			} else if (Calendar.class.getName().equals(typeName)) {
				// A Calendar field accepts a Long directly or any value whose text parses as a
				// long.
				if (value instanceof Long) {
					return DateConverter.toCalendar((Long)value);
				} else {
					return DateConverter.toCalendar(Long.valueOf(value.toString()));
				}
			} else {
				// Types not listed above convert to null rather than failing.
				return null;
			}
		}
		return Boolean.valueOf(value.toString());
	}

}
