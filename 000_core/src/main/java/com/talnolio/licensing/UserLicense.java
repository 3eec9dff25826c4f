package com.talnolio.licensing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;

/**
 * A licence file as read from disk: the licence text and its signature. The file is a properties
 * file with the Base64 of each, under {@code license} and {@code signature}.
 */
public class UserLicense {

  private final byte[] license;
  private final byte[] signature;
  private final File loadedFromFile;

  public UserLicense(byte[] license, byte[] signature, File loadedFromFile) {
    this.license = license;
    this.signature = signature;
    this.loadedFromFile = loadedFromFile;
  }

  /** @return the licence in the file, or null when the file holds none */
  public static UserLicense load(File file) throws IOException {
    Properties props = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      props.load(in);
    }
    finally {
      in.close();
    }
    String license = props.getProperty("license");
    if (license == null)
      return null;
    String signature = props.getProperty("signature", "");
    return new UserLicense(Base64.decodeBase64(license), Base64.decodeBase64(signature), file);
  }

  public byte[] getLicense() {
    return license;
  }

  public byte[] getSignature() {
    return signature;
  }

  public File getLoadedFromFile() {
    return loadedFromFile;
  }
}
