package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Field order follows the formats in the Javadoc. Values are appended as is, so a ';' inside a
 * field would shift the fields after it.
 */
final class ResponseBuilder {
  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");
  private static final String SEPARATOR = ";";

  /**
   * Prepares a <tt>String</tt> representation for server response in format:<br>
   * <br>
   * <tt>CLIENT_GUID;CLIENT_TIME;SERVER_SIG;false</tt><br>
   *
   * @param signature
   *        server response signature
   * @param guid
   *        client GUID
   * @param time
   *        client time
   * @return <tt>String</tt> representation of specified parameters
   */
  static String buildResponseWithoutLease(final String signature, final String guid, final String time) {
    // For example, guid "g", time "t" and signature "s" give "g;t;s;false".
    final String response = new StringBuilder()
            .append(guid).append(SEPARATOR)
            .append(time).append(SEPARATOR)
            .append(signature).append(SEPARATOR)
            .append(Boolean.FALSE).toString();

    log.trace("Reconstructed server response: '{}'", response);
    return response;
  }

  /**
   * Prepares a <tt>String</tt> representation for server response in format:<br>
   * <br>
   * <tt>CLIENT_GUID;CLIENT_TIME;SERVER_SIG;true;OFFLINE_ISSUE_TIME;OFFLINE_EXPIRATION_TIME</tt><br>
   *
   * @param signature
   *        server response signature
   * @param issueTime
   *        offline lease issue time
   * @param expirationTime
   *        offline lease expiration time
   * @param guid
   *        client GUID
   * @param clientTime
   *        client time
   * @return <tt>String</tt> representation of specified parameters
   */


  static String buildResponseWithLease(final String signature, final Long issueTime, final Long expirationTime, final String guid, final String clientTime) {
    // For example, issue 100 and expiration 200 give "g;t;s;true;100;200". A null time is written
    // as "null".
    final String response = new StringBuilder()
            .append(guid).append(SEPARATOR)
            .append(clientTime).append(SEPARATOR)
            .append(signature).append(SEPARATOR)
            .append(Boolean.TRUE).append(SEPARATOR)
            .append(longToString(issueTime)).append(SEPARATOR)
            .append(longToString(expirationTime)).toString();

    log.trace("Reconstructed server response: '{}'", response);
    return response;
  }

  /**
   * Gives "left;right". A null argument is appended as "null".
   */
  static String joinFields(final String left, final String right) {
    final String response = new StringBuilder()
            .append(left).append(SEPARATOR)
            .append(right).toString();
    log.trace("Reconstructed server response: '{}'", response);
    return response;
  }

  /**
   * String.valueOf(Object) turns a null Long into "null" instead of throwing.
   */
  private static String longToString(final Long aLong) { return String.valueOf(aLong); }
}
