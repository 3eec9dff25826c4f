package org.zeroturnaround.javarebel;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A licensing message as the IDE shows it: its text, and the web page it points to, taken out of
 * the text (e.g. "Seat limit reached. See https://vendor.example/ls" has the description "Seat
 * limit reached. See" and a web link to the page).
 */
public class LicensingMessage {
  private static final Pattern URL = Pattern.compile("https?://\\S+[^\\s.,;)]");

  private final String text;
  private final String exceptionMessage;
  private final WebLink webLink;
  private final String description;

  public LicensingMessage(String text) {
    this(text, null);
  }

  /** @param exceptionMessage the message of the exception the licensing failed with, if any */
  public LicensingMessage(String text, String exceptionMessage) {
    this.text = text == null ? "" : text;
    this.exceptionMessage = exceptionMessage;
    Matcher m = URL.matcher(this.text);
    if (m.find()) {
      webLink = new WebLink(m.group(), URI.create(m.group()));
      description = (this.text.substring(0, m.start()) + this.text.substring(m.end())).trim();
    } else {
      webLink = null;
      description = this.text;
    }
  }

  public String getText() {
    return text;
  }

  public String getDescription() {
    return description;
  }

  /** What the user should do next, where the licensing said so apart from the text; else null. */
  public String getCallToAction() {
    return null;
  }

  public WebLink getWebLink() {
    return webLink;
  }

  public String getExceptionMessage() {
    return exceptionMessage;
  }

  public boolean isBlank() {
    return text.trim().isEmpty();
  }

  /** The message for a notification: the description, and the web link as a link. */
  public String getNotificationtHtml() {
    return webLink == null ? description : description + " " + webLink.getHtml();
  }

  @Override
  public String toString() {
    return text;
  }

  public static class WebLink {
    private final String description;
    private final URI link;

    public WebLink(String description, URI link) {
      this.description = description;
      this.link = link;
    }

    public String getDescription() {
      return description;
    }

    public URI getLink() {
      return link;
    }

    public String getHtml() {
      return "<a href=\"" + link + "\">" + description + "</a>";
    }
  }
}
