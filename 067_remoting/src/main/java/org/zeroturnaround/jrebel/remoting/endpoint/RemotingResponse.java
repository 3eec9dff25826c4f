/*
 * Collects a command's response headers and an optional body, which is gzip-compressed into memory
 * as it is written. The handler reads both after the command's execute returns.
 */
package org.zeroturnaround.jrebel.remoting.endpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RemotingResponse {
  
  private final Map headers = new HashMap();
  private ByteArrayOutputStream buf;
  private GZIPOutputStream outputStream;

  public RemotingResponse() {}

  /**
   * Presets x-rebel-response to the given code.
   */
  public RemotingResponse(String responseCode) {
    this.headers.put("x-rebel-response", responseCode);
  }
  
  public void setHeader(String name, String value) {
    headers.put(name, value);
  }
  
  /**
   * The first call creates the buffer and the gzip stream; later calls return the same stream.
   */
  public OutputStream getOutputStream() throws IOException {
    if (buf == null) {
      buf = new ByteArrayOutputStream();
      outputStream = new GZIPOutputStream(buf);
    }

    return outputStream;
  }

  public Map getHeaders() {
    return headers;
  }

  /**
   * Closing writes the gzip trailer, so call this only after all body bytes have been written.
   * Null means getOutputStream was never called.
   */
  public byte[] getContent() throws IOException {
    if (buf != null) {
      outputStream.close();
      return buf.toByteArray();
    } else {
      return null;
    }
  }

}
