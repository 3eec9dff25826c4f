package org.zeroturnaround.jrebel.remoting;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding under a key agreed with the IDE; each message carries its
 * random 16-byte IV in front.
 */
public class AESCipher {

  private static final int IV_LENGTH = 16;
  private static final SecureRandom random = new SecureRandom();

  private final SecretKeySpec key;

  public AESCipher(byte[] key) {
    this.key = new SecretKeySpec(key, "AES");
  }

  public byte[] encrypt(byte[] data) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      random.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(data);
      byte[] result = new byte[IV_LENGTH + encrypted.length];
      System.arraycopy(iv, 0, result, 0, IV_LENGTH);
      System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
      return result;
    }
    catch (Exception e) {
      throw new RuntimeException("Encryption failed", e);
    }
  }

  public byte[] decrypt(byte[] data) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
      return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
    catch (Exception e) {
      throw new RuntimeException("Decryption failed", e);
    }
  }
}
