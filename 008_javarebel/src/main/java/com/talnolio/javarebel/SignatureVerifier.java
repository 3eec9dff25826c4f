/*
 * Checks SHA1withRSA signatures against one embedded RSA public key. verifyString encodes text as
 * UTF-8 and passes it to verify, which rebuilds the key from the decoded X.509 bytes on every call
 * and reports crypto failures as false instead of throwing.
 */
package com.talnolio.javarebel;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class SignatureVerifier {

  // RSA 1024 bits
  private static final String publicKeyText = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQ93CP6SjEneDizCF1P/MaBGf582voNNFcu8oMhgdTZ/N6qa6O7XJDr1FSCyaDdKSsPCdxPK7Y4Usq/fOPas2kCgYcRS/iebrtPEFZ/7TLfk39HLuTEjzo0/CNvjVsgWeh9BYznFaxFDLx7fLKqCQ6w1OKScnsdqwjpaXwXqiulwIDAQAB";
  /**
   * Decoded once at class initialization; each loadPublicKey call reuses these bytes.
   */
  private static final byte[] publicKeyBytes = Base64Codec.decode(publicKeyText);

  public static final PublicKey loadPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
  }

  /**
   * A null message throws NullPointerException at getBytes, before verification starts.
   */
  static boolean verifyString(String message, byte[] signatureBytes) {
    return verify(message.getBytes(StandardCharsets.UTF_8), signatureBytes);
  }

  public static boolean verify(byte[] messageBytes, byte[] signatureBytes) {
    try {
      // A new Signature on each call means concurrent callers share no mutable state.
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initVerify(loadPublicKey());
      signature.update(messageBytes);
      return signature.verify(signatureBytes);
    } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | InvalidKeySpecException e) {
      // Malformed signature bytes and a missing algorithm both end here, so a false result cannot
      // tell a bad signature from a setup failure.
      return false;
    }
  }

}
