package org.zeroturnaround.common.util;

/**
 * Byte helpers of the IDE side.
 */
public class IoUtil {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /** The bytes as lower-case hex, two digits each. */
  public static String encodeHex(byte[] bytes) {
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
      out[2 * i + 1] = HEX[bytes[i] & 0xf];
    }
    return new String(out);
  }
}
