package com.talnolio.jrebel.remoting.crypto;

/**
 * The IDE side's name for the remoting endpoint's cipher (AES/CBC, IV in front), so that both ends
 * encrypt alike.
 */
public class AESCipher extends org.zeroturnaround.jrebel.remoting.AESCipher {

  public AESCipher(byte[] key) {
    super(key);
  }
}
