package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text of a notification as an HTML document; the title is the document's title element.
 */
public class HtmlMessageProducer {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private final String html;

    public HtmlMessageProducer(String html) {
        this.html = html;
    }

    public HtmlMessageProducer(String title, String body) {
        this("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }

    public String getHtml() {
        return html;
    }

    public String getTitle() {
        Matcher m = TITLE.matcher(html);
        return m.find() ? m.group(1) : null;
    }

    /** The body of the document, or the whole text when it has none. */
    public String getBody() {
        Matcher m = BODY.matcher(html);
        return m.find() ? m.group(1) : html;
    }

    @Override
    public String toString() {
        return html;
    }
}
