/*
 * Derives an AES key and an HMAC key from a password with the PKCS#12 key generation scheme over
 * SHA-256, and signs messages with HMAC-SHA256. generateAESCipher must run first: it creates a
 * fresh random salt, derives both keys from it and stores the salt and MAC key that getSalt and
 * getMacKey return, so each call replaces both. generateHmac does not read that state and uses
 * whatever key it is given.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.crypto.AESCipher;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.zeroturnaround.bundled.org.bouncycastle.crypto.PBEParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA256Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.macs.HMac;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.bundled.org.bouncycastle.util.Arrays;
import org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Hex;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class PasswordBasedSecurityHelper {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PasswordBasedSecurityHelper.class);
  /**
   * Iteration count for key derivation; higher values slow each derivation, and generateAESCipher
   * logs how long the MAC key took.
   */
  public static final int KDF_ITER_COUNT = 50000;

  private final String password;
  private byte[] salt;
  private KeyParameter macKey;

  public PasswordBasedSecurityHelper(String password) {
    this.password = password;
  }

  public AESCipher generateAESCipher() {
    SHA256Digest digest = new SHA256Digest();
    // getByteLength is SHA-256's block size of 64 bytes, so the salt is 64 bytes and getSalt
    // returns 128 hex characters.
    salt = new byte[digest.getByteLength()];
    try {
      // Falls back to java.util.Random only when the SHA1PRNG algorithm is unavailable.
      SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
    } catch (NoSuchAlgorithmException e) {
      new Random().nextBytes(salt);
    }
    PKCS12ParametersGenerator pGen = new PKCS12ParametersGenerator(digest);
    pGen.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), salt, KDF_ITER_COUNT);

    SHA256Digest macDigest = new SHA256Digest();
    long start = System.currentTimeMillis();
    // Asks for 64 * 8 = 512 bits of MAC key; the PKCS#12 generator uses a different purpose id for
    // MAC and cipher material, so this key differs from the AES key below.
    macKey = (KeyParameter) pGen.generateDerivedMacParameters(macDigest.getByteLength() * 8);
    long time = System.currentTimeMillis() - start;
    log.debug("MAC key generation took " + time + " ms");

    // 256 bits, giving an AES-256 key from the same password and salt.
    KeyParameter keyParam = (KeyParameter) pGen.generateDerivedParameters(256);

    return new AESCipher(keyParam.getKey());
  }

  public String getSalt() {
    return Hex.toHexString(salt);
  }

  public KeyParameter getMacKey() {
    return macKey;
  }

  public String generateHmac(byte[] header, byte[] payload, KeyParameter macKey) throws IOException {
    // A null payload is signed as if empty, so only the header is covered.
    if (payload == null)
      payload = new byte[0];

    byte[] message = Arrays.concatenate(header, payload);

    SHA256Digest digest = new SHA256Digest();
    HMac mac = new HMac(digest);
    mac.init(macKey);
    mac.update(message, 0, message.length);
    byte[] output = new byte[mac.getMacSize()];
    mac.doFinal(output, 0);
    // The HMAC-SHA256 output of 32 bytes is returned as 64 hex characters.
    return Hex.toHexString(output);
  }

}
