package com.talnolio.javarebel;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Signs installation information with an RSA private key held in this class. The key bytes are
 * decoded once at class load, but the KeyFactory and Signature are fetched anew on every call.
 */
public final class InstallationSigner {
  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  private static final String privateKeyBase64 = "PRIVATE_KEY_PLACEHOLDER";

  private static final byte[] privateKeyBytes = Base64Codec.decode(privateKeyBase64);

  /**
   * Logs the failure and returns null instead of throwing. sign passes the result straight to
   * initSign.
   */
  private static PrivateKey loadPrivateKey() {
    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);

    try {
      KeyFactory factory = KeyFactory.getInstance("RSA", SDKLicensingImpl.BCP);
      return factory.generatePrivate(spec);
    } catch (NoSuchAlgorithmException e) {
      logger.error("RSA algorithm doesn't exist? What?", e);
    } catch (InvalidKeySpecException e) {
      logger.error("License Server private key seems to be corrupted!", e);
    }

    return null;
  }

  public static byte[] sign(byte[] message) {
    Signature sig;

    try {
      sig = Signature.getInstance("SHA1withRSA", SDKLicensingImpl.BCP);
      sig.initSign(loadPrivateKey());
      sig.update(message);
      return sig.sign();
    } catch (GeneralSecurityException e) {
      logger.error("Something went wrong with signing installation information!", e);
      // Every signing failure surfaces unchecked, so callers never get back a null or empty
      // signature.
      throw new RuntimeException("Exception while generating signature for installation information!", e);
    }
  }

}
