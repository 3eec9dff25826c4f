package com.talnolio.licensing;

import java.security.interfaces.RSAPublicKey;

import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;

import com.talnolio.javarebel.SignatureVerifier;

/**
 * The public key that licence files are signed for: the licensing's RSA key (see
 * {@link SignatureVerifier}).
 */
public class LicensingKeys {

  public static RSAKeyParameters getPublicKey() throws Exception {
    RSAPublicKey key = (RSAPublicKey) SignatureVerifier.loadPublicKey();
    return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
  }
}
