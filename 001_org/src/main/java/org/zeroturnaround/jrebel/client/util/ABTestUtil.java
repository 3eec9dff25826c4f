/*
 * Places a user in an A/B experiment group deterministically. It hashes the user's id together
 * with the experiment id, so the same pair always lands in the same group while different
 * experiments split users independently.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.zeroturnaround.jrebel.client.logger.Log;

public class ABTestUtil {

  public static final Log log = Log.getInstance(ABTestUtil.class);

  private static final int BUCKET_MAX = 999;
  private static final BigInteger BIGINT_MOD = BigInteger.valueOf(BUCKET_MAX + 1);

  private static int getBucket(String input) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      // Signum 1 makes the SHA-1 digest a non-negative number, so the remainder modulo 1000 falls
      // in 0..999.
      BigInteger num = new BigInteger(1, sha1.digest(input.getBytes("UTF-8")));
      return num.mod(BIGINT_MOD).intValue();
    } catch (NoSuchAlgorithmException e) {
      log.debug("Failed to get ab-bucket for input due to NoSuchAlgorithm, using max= {}", BUCKET_MAX);
      // Fallback bucket 999 is never below a threshold, the highest being 990, so such input never
      // matches.
      return BUCKET_MAX;
    } catch (UnsupportedEncodingException e) {
      log.debug("Failed to get ab-bucket for input due to UnsupportedEncoding, using max= {}", BUCKET_MAX);
      return BUCKET_MAX;
    }
  }

  public static boolean isMatch(int passPercentage, String guid, String experimentId) {
    if (passPercentage < 1 || passPercentage > 99) {
      throw new IllegalArgumentException("percentage: " + passPercentage);
    }
    // For example, 25 gives 25 * 1000 / 100 = 250, so buckets 0..249 match, about 25% of inputs.
    int threshold = (int) (passPercentage * BIGINT_MOD.doubleValue() / 100.0);
    int bucket = getBucket(guid + '@' + experimentId);
    return bucket < threshold;
  }


}
