/*
 * Wraps an OutputStream as a ServletOutputStream and routes every single-byte write through an
 * InjectionManager built from the injection text and listener. The manager decides which bytes
 * reach the wrapped stream; flush, close and the async readiness calls go straight to it.
 */
package org.zeroturnaround.jrebel.toolbar;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.http.InjectionManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Proxy for overriding {@link ServletOutputStream} methods, mainly for code injection.
 *
 */
public class ServletOutputStreamProxy extends ServletOutputStream {

  private static final Logger logger = LoggerFactory.getLogger(ToolbarPlugin.PRODUCT_PREFIX);
  private final OutputStream stream;
  private final InjectionManager injectionManager;

  public ServletOutputStreamProxy(OutputStream out, String injection, InjectionManager.InjectionListener listener) {
    this.stream = out;
    this.injectionManager = new InjectionManager(injection, listener);
    logger.debug("Created ServletOutputStreamProxy for {}", MiscUtil.identityToString(out));
  }

  public void write(int b) throws IOException {
    // The manager returns the bytes to emit for this input byte, and null means nothing is written
    // for it now. Array writes inherited from OutputStream end up here one byte at a time.
    byte[] injectedContent = injectionManager.write(b);
    if (injectedContent != null) {
      for (byte toWrite : injectedContent) {
        stream.write(toWrite);
      }
    }
  }

  public void flush() throws IOException {
    stream.flush();
  }

  public void close() throws IOException {
    stream.close();
  }

  public boolean isReady() {
    // Streams that are not ServletOutputStreams have no readiness notion, so they are reported as
    // always ready.
    return !(stream instanceof ServletOutputStream) || ((ServletOutputStream) stream).isReady();
  }

  /**
   * Requires the wrapped stream to be a ServletOutputStream; any other stream makes the cast throw
   * ClassCastException.
   */
  public void setWriteListener(WriteListener writeListener) {
    ((ServletOutputStream) stream).setWriteListener(writeListener);
  }
}
