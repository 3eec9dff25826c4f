package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.RemotingException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The local content of a file to upload.
 */
public abstract class Source {

  /**
   * @return the content, or null where there is none (e.g. the file was deleted)
   */
  public abstract InputStream getInputStream() throws IOException;

  public abstract String getPath();

  /**
   * @return the MD5 of the content in hex (32 characters), as the server keeps it; null where
   *         there is no content
   * @throws RemotingException IO_EXCEPTION where the content can't be read
   */
  public String getHash() {
    InputStream in = null;
    try {
      in = getInputStream();
      if (in == null) {
        return null;
      }
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) != -1;) {
        md5.update(buf, 0, n);
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : md5.digest()) {
        hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return hex.toString();
    }
    catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e) {
          // nothing to do
        }
      }
    }
  }
}
