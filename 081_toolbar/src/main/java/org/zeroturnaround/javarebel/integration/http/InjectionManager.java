package org.zeroturnaround.javarebel.integration.http;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Injects a text into a byte stream of HTML, before its first closing body tag
 * (<code>&lt;/ body &gt;</code> with any case and spaces): the bytes are fed one at a time, and each
 * call returns what to write in their place.
 */
public class InjectionManager {

  /** Told once, when the text is injected. */
  public interface InjectionListener {
    void onInjected();
  }

  private static final int DONE = 7;

  private final byte[] injection;
  private final InjectionListener listener;
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private int state;
  private boolean injected;
  private int contentLength;

  public InjectionManager(String injection, InjectionListener listener) {
    try {
      this.injection = ("\n" + injection + "\n").getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    this.listener = listener;
  }

  /**
   * @return the bytes to write for this one: none while it may be part of the closing tag, or
   *         what was held back, with the injection before the tag once it is complete
   */
  public byte[] write(int b) {
    contentLength++;
    if (injected) {
      return new byte[] { (byte) b };
    }
    int c = Character.toLowerCase((char) (b & 0xff));
    int next = advance(state, c);
    if (next == DONE) {
      pending.write(b);
      byte[] tag = pending.toByteArray();
      pending.reset();
      state = 0;
      injected = true;
      if (listener != null) {
        listener.onInjected();
      }
      byte[] out = new byte[injection.length + tag.length];
      System.arraycopy(injection, 0, out, 0, injection.length);
      System.arraycopy(tag, 0, out, injection.length, tag.length);
      return out;
    }
    if (next > 0) {
      pending.write(b);
      state = next;
      return new byte[0];
    }
    byte[] held = pending.toByteArray();
    pending.reset();
    state = 0;
    if (c == '<') {
      pending.write(b);
      state = 1;
      return held;
    }
    byte[] out = new byte[held.length + 1];
    System.arraycopy(held, 0, out, 0, held.length);
    out[held.length] = (byte) b;
    return out;
  }

  private static int advance(int state, int c) {
    switch (state) {
      case 0: return c == '<' ? 1 : -1;
      case 1: return c == '/' ? 2 : -1;
      case 2: return c == ' ' ? 2 : c == 'b' ? 3 : -1;
      case 3: return c == 'o' ? 4 : -1;
      case 4: return c == 'd' ? 5 : -1;
      case 5: return c == 'y' ? 6 : -1;
      case 6: return c == ' ' ? 6 : c == '>' ? DONE : -1;
      default: return -1;
    }
  }

  /** @return the number of bytes of the original content fed so far */
  public int getContentLength() {
    return contentLength;
  }

  /** @return the content's length in UTF-8: the bytes fed are encoded already, so their number */
  public int getContentLengthUtf8() {
    return contentLength;
  }

  /** @return false: this manager is fed bytes, not characters */
  public boolean isCharMode() {
    return false;
  }
}
