package org.zeroturnaround.jrebel.remoting.endpoint.requests;

import com.talnolio.jrebel.bouncycastle.crypto.PBEParametersGenerator;
import com.talnolio.jrebel.bouncycastle.crypto.digests.SHA256Digest;
import com.talnolio.jrebel.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import com.talnolio.jrebel.bouncycastle.crypto.macs.HMac;
import com.talnolio.jrebel.bouncycastle.crypto.params.KeyParameter;
import com.talnolio.jrebel.bouncycastle.util.encoders.Hex;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.zeroturnaround.javarebel.remoting.RemotingManager;
import org.zeroturnaround.jrebel.remoting.endpoint.ErrorCodes;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingException;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingRequest;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingRequestHandler;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingResponse;

/**
 * Agrees on the module's key from the password that both sides know. The IDE sends a random salt
 * (x-rebel-salt) and the HMAC-SHA256 of x-rebel-id followed by the salt (x-rebel-signature), under
 * the MAC key that PKCS#12 key derivation (SHA-256, 50000 rounds) gives for password and salt;
 * where it matches, the AES key derived the same way encrypts the module's requests from now on.
 */
public class HandshakeRequest extends RemotingRequest {

  private static final int KDF_ITER_COUNT = 50000;

  private final String signature = headers.get("x-rebel-signature");
  private final String salt = headers.get("x-rebel-salt");

  public HandshakeRequest(RemotingRequestHandler builder) {
    super(builder);
  }

  public RemotingResponse execute() {
    String password = RemotingManager.getPassword();
    if (password == null) {
      throw new RemotingException(ErrorCodes.ENCRYPTION_NOT_ENABLED, "No remoting password is set on the server");
    }
    if (salt == null) {
      throw new RemotingException(ErrorCodes.SIGNATURE_INVALID, "Salt missing from request");
    }
    PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA256Digest());
    gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), Hex.decode(salt), KDF_ITER_COUNT);
    KeyParameter macKey = (KeyParameter) gen.generateDerivedMacParameters(512);
    KeyParameter aesKey = (KeyParameter) gen.generateDerivedParameters(256);

    if (signature == null || !MessageDigest.isEqual(hmac(macKey, headers.get("x-rebel-id") + salt), utf8(signature))) {
      throw new RemotingException(ErrorCodes.SIGNATURE_INVALID, "Signature does not match, check the remoting password");
    }
    RemotingRequestHandler.registerSymmetricKey(remotingApp.getRemotingId(), aesKey.getKey());
    logger.log("Handshake done for module " + remotingApp.getRemotingId());
    return new RemotingResponse("OK");
  }

  private static byte[] hmac(KeyParameter key, String message) {
    HMac mac = new HMac(new SHA256Digest());
    mac.init(key);
    byte[] bytes = utf8(message);
    mac.update(bytes, 0, bytes.length);
    byte[] out = new byte[mac.getMacSize()];
    mac.doFinal(out, 0);
    return Hex.encode(out);
  }

  private static byte[] utf8(String s) {
    try {
      return s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
