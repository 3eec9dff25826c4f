package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JLabel;

/**
 * A label drawn as a link. A click hands the link (its URL, or its text where it has none) to the
 * action listeners; a label made with a URL and no listener opens the URL in the browser.
 */
public class JHyperLabel extends JLabel {
  private static final long serialVersionUID = 1L;

  private final String url;
  private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<Consumer<String>>();

  public JHyperLabel(String text, String url) {
    super("<html><a href=\"#\">" + text + "</a></html>");
    this.url = url;
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (isEnabled()) {
          fire(text);
        }
      }
    });
  }

  public JHyperLabel(String text, Consumer<String> action) {
    this(text, (String) null);
    addHyperlabelActionListener(action);
  }

  public String getUrl() {
    return url;
  }

  public void addHyperlabelActionListener(Consumer<String> listener) {
    listeners.add(listener);
  }

  void fire(String text) {
    String link = url != null ? url : text;
    if (listeners.isEmpty() && url != null) {
      SystemUtils.silentBrowseLink(url);
    }
    for (Consumer<String> l : listeners) {
      l.accept(link);
    }
  }
}
