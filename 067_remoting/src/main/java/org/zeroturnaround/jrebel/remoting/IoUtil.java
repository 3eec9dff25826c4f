package org.zeroturnaround.jrebel.remoting;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.zeroturnaround.bundled.org.apache.commons.codec.digest.DigestUtils;

/**
 * File and stream helpers of the remoting endpoint.
 */
public class IoUtil {

  public static void mkDir(File dir) {
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new RuntimeException("Failed to create directory " + dir);
    }
  }

  /** Deletes the folder and all that it holds. */
  public static void rmDir(File dir) {
    File[] files = dir.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        rmDir(files[i]);
      }
    }
    dir.delete();
  }

  /** Writes the stream to the file and closes the stream. */
  public static void write(InputStream in, File file) throws IOException {
    OutputStream out = null;
    try {
      out = new FileOutputStream(file);
      org.zeroturnaround.javarebel.integration.util.IoUtil.copy(in, out);
    }
    finally {
      closeStream(out);
      closeStream(in);
    }
  }

  public static void copy(File from, File to) throws IOException {
    write(new FileInputStream(from), to);
  }

  /** @return the MD5 of the file's content in hex (32 characters) */
  public static String getMd5(File file) throws IOException {
    return getMd5(new FileInputStream(file));
  }

  /** @return the MD5 of the stream's content in hex (32 characters); the stream is closed */
  public static String getMd5(InputStream in) throws IOException {
    try {
      return DigestUtils.md5Hex(in);
    }
    finally {
      closeStream(in);
    }
  }

  public static byte[] getBytesAndClose(InputStream in) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      org.zeroturnaround.javarebel.integration.util.IoUtil.copy(in, out);
      return out.toByteArray();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      closeStream(in);
    }
  }

  public static void closeStream(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      }
      catch (IOException e) {
        // nothing to do
      }
    }
  }
}
