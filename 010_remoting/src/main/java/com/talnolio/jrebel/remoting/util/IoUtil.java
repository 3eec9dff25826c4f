package com.talnolio.jrebel.remoting.util;

import java.nio.charset.Charset;

/**
 * Stream and text helpers of the IDE side of remoting; those of the remoting endpoint too.
 */
public class IoUtil extends org.zeroturnaround.jrebel.remoting.IoUtil {

  /**
   * @return the UTF-8 bytes of the text in Base64, e.g. for an HTTP Basic Authorization header
   */
  public static String encodeBase64(String text) {
    return java.util.Base64.getEncoder().encodeToString(text.getBytes(Charset.forName("UTF-8")));
  }
}
