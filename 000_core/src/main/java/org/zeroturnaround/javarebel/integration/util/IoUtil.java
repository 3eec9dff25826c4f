package org.zeroturnaround.javarebel.integration.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IoUtil {

  /** Copies the rest of the input to the output; closes neither. */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) != -1;)
      out.write(buf, 0, n);
  }

  /** Reads the rest of the input and closes it. */
  public static byte[] getBytesAndClose(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copy(in, out);
      return out.toByteArray();
    }
    finally {
      in.close();
    }
  }
}
