/*
 * Rebuilds license server responses as semicolon-separated strings and checks a signature over
 * such a string prefixed with a key from SigningKeyProvider. Both builders start with license ID,
 * product code and port, then a "false" or "true" flag; the timed variant appends start and end.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Builds the response from the server in the format the response was originally received in
 */
public final class ServerResponses {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Read once at class load; every verification uses this prefix.
   */
  private static final String keyPrefix = SigningKeyProvider.getKey();
  private static final String separator = ";";

  public static String buildResponse(String port, String licenseID, String productCode) {
    String good = Boolean.FALSE.toString();
    // Port "8080", license "L1" and product "P" give "L1;P;8080;false".
    String response = licenseID+separator+productCode+separator+port+separator+good;
    logger.trace("Reconstructed server response: '{}'", response);
    return response;
  }

  public static String buildResponseWithTimes(String port, Long start, Long end, String licenseID, String productCode) {
    String good = Boolean.TRUE.toString();
    // With start 1000 and end 2000 the same inputs give "L1;P;8080;true;1000;2000".
    String response = licenseID+separator+productCode+separator+port+separator+good+separator+formatLong(start)+separator+formatLong(end);
    logger.trace("Reconstructed server response: '{}'", response);
    return response;
  }

  /**
   * Checks the signature of the reconstructed server response.
   */
  public static boolean isValidResponse(String response, String signature) {
    // The checked bytes are the key prefix, a semicolon and the response, encoded with the
    // platform default charset.
    String signedResponse = keyPrefix + separator + response;
    byte[] sig = ByteCodec.decode(signature);
    if (!SignatureVerifier.verify(signedResponse.getBytes(), sig)) {
      logger.info("Reconstructed server response: '{}' valid: {}", signedResponse, false);
      return false;
    } else {
      logger.trace("Reconstructed server response: '{}' valid: {}", signedResponse, true);
    }
    return true;
  }

  private static String formatLong(Long Long) {
    // A Long argument selects String.valueOf(Object), so a null time yields "null" rather than
    // throwing.
    return String.valueOf(Long);
  }

}
