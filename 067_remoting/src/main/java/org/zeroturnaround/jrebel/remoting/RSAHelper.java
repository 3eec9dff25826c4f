/*
 * Creates 2048-bit RSA key pairs with Bouncy Castle and passes keys around only as DER-encoded
 * PKCS#1 byte arrays. generateKeyPair encodes both halves, and sign, verify, encrypt and decrypt
 * parse those bytes back into cipher parameters on every call. Signatures use SHA-256 with RSA,
 * encryption is a single RSA block with PKCS#1 v1.5 padding, and getSha1 gives a hex SHA-1 of a
 * string. No state is kept between calls, so the methods can be called in any order as long as
 * each one gets the matching half of a pair.
 */
package org.zeroturnaround.jrebel.remoting;

import com.talnolio.jrebel.bouncycastle.asn1.ASN1Object;
import com.talnolio.jrebel.bouncycastle.asn1.ASN1Primitive;
import com.talnolio.jrebel.bouncycastle.asn1.pkcs.RSAPrivateKey;
import com.talnolio.jrebel.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.talnolio.jrebel.bouncycastle.crypto.AsymmetricBlockCipher;
import com.talnolio.jrebel.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.talnolio.jrebel.bouncycastle.crypto.CipherParameters;
import com.talnolio.jrebel.bouncycastle.crypto.CryptoException;
import com.talnolio.jrebel.bouncycastle.crypto.InvalidCipherTextException;
import com.talnolio.jrebel.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.jrebel.bouncycastle.crypto.digests.SHA256Digest;
import com.talnolio.jrebel.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.talnolio.jrebel.bouncycastle.crypto.engines.RSAEngine;
import com.talnolio.jrebel.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import com.talnolio.jrebel.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import com.talnolio.jrebel.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.jrebel.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.talnolio.jrebel.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.jrebel.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

@SuppressWarnings("restriction")
public class RSAHelper {

  private static final int KEY_LENGTH = 2048;
  /**
   * Certainty handed to the generator's prime tests; a higher value means more test rounds and
   * slower key generation.
   */
  private static final int CERTAINTY = 80;
  /**
   * 0x10001, that is 65537, the usual RSA public exponent.
   */
  private static final BigInteger PUBLIC_EXPONENT = new BigInteger("10001", 16);

  /**
   * Any checked failure, such as the SHA1PRNG algorithm being unavailable, is rethrown wrapped in
   * a RuntimeException, so callers see no checked exceptions.
   */
  public static KeyPair generateKeyPair() {
    try {
      SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
      RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
      gen.init(new RSAKeyGenerationParameters(PUBLIC_EXPONENT, secureRandom, KEY_LENGTH, CERTAINTY));
      AsymmetricCipherKeyPair kp = gen.generateKeyPair();

      // The public half becomes a modulus-and-exponent structure and the private half the full CRT
      // structure, which are the forms getPublicKey and getPrivateKey read back.
      return new KeyPair(encodePublicKey(kp.getPublic()), encodePrivateKey(kp.getPrivate()));

    } catch (Exception e) {
      throw new RuntimeException(e);
    }

  }

  /**
   * Holds the two encoded keys as given; the getters return those same arrays, so changing a
   * returned array changes the pair.
   */
  public static class KeyPair {

    private final byte[] publicKey;
    private final byte[] privateKey;

    public KeyPair(byte[] publicKey, byte[] privateKey) {
      this.publicKey = publicKey;
      this.privateKey = privateKey;
    }

    public byte[] getPublic() {
      return publicKey;
    }

    public byte[] getPrivate() {
      return privateKey;
    }

  }

  /**
   * The key bytes are parsed again on each call. The result is a SHA-256 digest signature as long
   * as the modulus, which is 256 bytes for keys from generateKeyPair.
   */
  public static byte[] sign(byte[] data, byte[] privateKey) throws IOException, CryptoException {
    CipherParameters privKey = getPrivateKey(privateKey);

    RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
    signer.init(true, privKey);
    signer.update(data, 0, data.length);
    return signer.generateSignature();

  }

  /**
   * Returns false when the signature does not match the data; public key bytes that cannot be
   * parsed raise IOException instead.
   */
  public static boolean verify(byte[] data, byte[] signature, byte[] publicKey) throws IOException {
    CipherParameters pubKey = getPublicKey(publicKey);
    RSADigestSigner verifier = new RSADigestSigner(new SHA256Digest());
    verifier.init(false, pubKey);
    verifier.update(data, 0, data.length);
    return verifier.verifySignature(signature);

  }

  /**
   * Encrypts exactly one block. PKCS#1 v1.5 padding takes at least 11 bytes, so with a 2048-bit
   * key any input over 245 bytes is rejected, and the output is 256 bytes.
   */
  public static byte[] encrypt(byte[] data, byte[] publicKey) throws IOException, InvalidCipherTextException {
    CipherParameters pubKey = getPublicKey(publicKey);

    AsymmetricBlockCipher rsa = new PKCS1Encoding(new RSAEngine());
    rsa.init(true, pubKey);
    return rsa.processBlock(data, 0, data.length);
  }

  /**
   * Expects one 256-byte block for a 2048-bit key; if the padding does not check out under this
   * key, an InvalidCipherTextException is thrown.
   */
  public static byte[] decrypt(byte[] data, byte[] privateKey) throws IOException, InvalidCipherTextException {
    CipherParameters privKey = getPrivateKey(privateKey);

    AsymmetricBlockCipher rsa = new PKCS1Encoding(new RSAEngine());
    rsa.init(false, privKey);
    return rsa.processBlock(data, 0, data.length);
  }

  /**
   * Hashes the UTF-8 bytes of input; the 20-byte digest comes back as 40 lowercase hex characters.
   */
  public static String getSha1(String input) {
    try {
      byte[] data = input.getBytes("UTF-8");
      SHA1Digest digester = new SHA1Digest();
      digester.update(data, 0, data.length);

      byte[] hash = new byte[digester.getDigestSize()];
      digester.doFinal(hash, 0);
      return new String(Hex.encode(hash));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The cast holds for the public half of a generated pair; any other parameter type throws
   * ClassCastException.
   */
  private static byte[] encodePublicKey(CipherParameters pubKey) throws IOException {
    RSAKeyParameters params = (RSAKeyParameters) pubKey;
    ASN1Object key = new RSAPublicKey(params.getModulus(), params.getExponent());
    return key.getEncoded();
  }

  private static byte[] encodePrivateKey(CipherParameters privKey) throws IOException {
    // Needs CRT parameters, which is what RSAKeyPairGenerator produces for the private half.
    RSAPrivateCrtKeyParameters pk = (RSAPrivateCrtKeyParameters) privKey;
    RSAPrivateKey key = new RSAPrivateKey(pk.getModulus(), pk.getPublicExponent(), pk.getExponent(), pk.getP(), pk.getQ(), pk.getDP(), pk.getDQ(),
        pk.getQInv());
    return key.getEncoded();
  }

  private static CipherParameters getPublicKey(byte[] encodedKey) throws IOException {
    RSAPublicKey pubK = RSAPublicKey.getInstance(ASN1Primitive.fromByteArray(encodedKey));
    // The false flag marks these parameters as a public key.
    RSAKeyParameters pubKey = new RSAKeyParameters(false, pubK.getModulus(), pubK.getPublicExponent());
    return pubKey;
  }

  private static CipherParameters getPrivateKey(byte[] encodedKey) throws IOException {
    RSAPrivateKey keyStructure = RSAPrivateKey.getInstance(ASN1Primitive.fromByteArray(encodedKey));
    // The fields are read in the same PKCS#1 order that encodePrivateKey wrote them.
    return new RSAPrivateCrtKeyParameters(keyStructure.getModulus(), keyStructure.getPublicExponent(), keyStructure.getPrivateExponent(),
        keyStructure.getPrime1(), keyStructure.getPrime2(), keyStructure.getExponent1(), keyStructure.getExponent2(), keyStructure.getCoefficient());
  }

}
