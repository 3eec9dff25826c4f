/*
 * Injects a configured text block in front of the first closing body tag found in character data
 * written through a PrintWriter, and passes all other data through unchanged. Both write overrides
 * copy the requested range into a String and search it with a case-insensitive pattern. On a match
 * they call the optional listener and forward the rewritten string; otherwise they forward the
 * original data to the wrapped writer.
 */
package org.zeroturnaround.jrebel.toolbar;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.http.InjectionManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Proxy for overriding {@link PrintWriter} methods, mainly for code injection.
 *
 */
public class PrintWriterProxy extends PrintWriter {

  private static final Logger logger = LoggerFactory.getLogger(ToolbarPlugin.PRODUCT_PREFIX);
  /**
   * Matches a closing body tag with optional spaces, in any case, such as </body>, </BODY> or </
   * body >.
   */
  Pattern pattern = Pattern.compile("</ *body *>", Pattern.CASE_INSENSITIVE);

  private final String injection;
  private final InjectionManager.InjectionListener listener;

  public PrintWriterProxy(Writer out, String injection, InjectionManager.InjectionListener listener) {
    super(out);
    // The trailing $0 is a replacement-template reference to the whole match, so replaceFirst
    // keeps the tag and puts the block before it: with injection X, ...</p></BODY> becomes
    // ...</p>, newline, X, newline, </BODY>.
    this.injection = "\n" + injection + "\n$0";
    this.listener = listener;
    logger.debug("Created PrintWriterProxy for {}", MiscUtil.identityToString(out));
  }

  public void write(char[] buf, int off, int len) {
    logger.debug("w char[] (" + buf.length + ") : " + off + ", " + len);
    char[] tmp = new char[len];
    System.arraycopy(buf, off, tmp, 0, len);
    String chunk = new String(tmp);
    Matcher m = pattern.matcher(chunk);
    // Only the first tag within this one call is replaced; with no match the original array range
    // is written as is.
    if (m.find()) {
      notifyListener();
      logger.debug("write (char[]) injecting code");
      Map<String, String> opts = new HashMap<String, String>();
      opts.put("stream", "PrintWriter");
      opts.put("writing", "char[]");
      chunk = m.replaceFirst(injection);
      // super.write goes straight to PrintWriter's own String write, so the rewritten text is not
      // scanned a second time.
      super.write(chunk, 0, chunk.length());
    } else {
      super.write(buf, off, len);
    }
  }

  /**
   * PrintWriter.write(String) and the print methods route through this override, so most text
   * output passes this check.
   */
  public void write(String s, int off, int len) {
    String chunk = s.substring(off, off + len);
    Matcher m = pattern.matcher(chunk);
    if (m.find()) {
      notifyListener();
      logger.debug("write (String) injecting code");
      Map<String, String> opts = new HashMap<String, String>();
      opts.put("stream", "PrintWriter");
      opts.put("writing", "String");
      chunk = m.replaceFirst(injection);
    }
    super.write(chunk, 0, chunk.length());
  }

  private void notifyListener() {
    // Listener exceptions are swallowed so that an exception from the listener does not stop the
    // page from being written.
    if (listener != null) {
      try {
        listener.onInjected();
      } catch (Exception ex) {}
    }
  }
}
