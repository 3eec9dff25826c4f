package org.zeroturnaround.common.util;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Hex;

/**
 * Byte helpers of the IDE side.
 */
public class IoUtil {

  /** The bytes as lower-case hex, two digits each. */
  public static String encodeHex(byte[] bytes) {
    return Hex.encodeHexString(bytes);
  }
}
