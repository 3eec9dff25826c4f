package com.talnolio.javarebel;

import java.security.SecureRandom;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;

/**
 * Base64 of the bytes that the licensing sends and stores (signatures, randomness, tokens).
 */
public final class Base64Codec {

  private static final SecureRandom random = new SecureRandom();

  public static byte[] decode(String text) {
    return text == null ? null : Base64.decodeBase64(text);
  }

  public static String encode(byte[] bytes) {
    return bytes == null ? null : Base64.encodeBase64String(bytes);
  }

  public static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    return bytes;
  }
}
