/*
 * Maps License Server result codes to user-facing text and resolves a code in three steps: the
 * mapped message, else a caller default, else a generic text with the code appended.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * User-facing messages for License Server result codes.
 */
public final class LicenseServerMessages {

  /**
   * Filled once in the static block and only read afterwards; HashMap accepts a null key, so a
   * null code simply misses.
   */
  private static final Map<String, String> messages = new HashMap<String, String>();

  static {
    messages.put("INVALID_CREDENTIALS", "Incorrect License Server Group URL.");
    messages.put("SEATS_EXHAUSTED", "No free seats available on the License Server.");
    messages.put("OFFLINE_LEASES_FORBIDDEN", "Your License Server does not permit offline usage.");
    messages.put("SIGNATURE_ERROR", "License Server communication failed: invalid signature.");
    messages.put("INVALID_SUBNET", "License Server does not permit access from your current subnet.");
    messages.put("LEASE_EXPIRED", "License Server lease expired.");
    messages.put("OPTIMISTIC_LOCKING_EXCEPTION", "Temporary server failure. Please try again.");
    messages.put("SUCCESS", "License Server connection successful.");
    messages.put("EMAIL_REQUIRED", "Email address required.");
    messages.put("INVALID_EMAIL", "Invalid email.");
    messages.put("SEAT_RESERVED", "License Server seat reserved by another device. Cannot acquire seat.");
    messages.put("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO", "Activation failed. Previous activation occurred less than 1h ago.");
    messages.put("SEAT_RESERVED_OFFLINE_LEASE_EXISTS", "Cannot acquire seat. Offline seat is active on another device.");
    messages.put("EMAILS_DONT_MATCH", "Device already activated. Contact License Server administrator.");
    messages.put("REBEL_USER_BLOCKED", "User blocked. Contact License Server administrator.");
    messages.put("REBEL_CLIENT_PENDING", "Validation link sent to email provided. Click it to activate.");
    messages.put("REBEL_CLIENT_CONFIRMED", "License activated successfully.");
    messages.put("REBEL_CLIENT_TIMED_OUT", "Activation timed out. Please try again.");
    messages.put("REBEL_CLIENT_ACTIVATED", "Email confirmed. You can now activate JRebel.");
    // A null value makes this code behave as unmapped, so lookups fall through to the default or
    // to the generic text.
    messages.put("REBEL_CLIENT_NEW", null);
    messages.put("CONFIRMATION_EMAIL_FAILED", "Validation email sending failed. Contact License Server administrator.");
    messages.put("REBEL_CLIENTS_LIMIT_EXCEEDED", "Device limit exceeded for this License Server user.");
  }

  public static String getMessage(final String errorCode) {
    // With no default, any code lacking a non-null message gets the generic text.
    return getMessageOrDefault(errorCode, null);
  }

  public static String getMessageOrDefault(final String errorCode, String defaultMessage) {
    final String message = messages.get(errorCode);
    if (message != null) {
      return message;
    }
    else if (defaultMessage != null) {
      return defaultMessage;
    } else {
      // The code is appended with no separator, so "FOO" gives "Connection failed. Reason
      // unknown.FOO" and a null code gives "Connection failed. Reason unknown.null".
      return new StringBuilder("Connection failed. Reason unknown.").append(errorCode).toString();
    }
  }

}
