package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * A label showing HTML whose links ({@code <a href>}) can be clicked: each click on a link goes to
 * the link listeners with the link's href.
 */
public class JHtmlLabel extends JLabel {
  private static final long serialVersionUID = 1L;

  public interface LinkListener {
    void linkClicked(JHtmlLabel source, String link);
  }

  private final List<LinkListener> linkListeners = new CopyOnWriteArrayList<LinkListener>();

  public JHtmlLabel() {
    this("");
  }

  public JHtmlLabel(String text) {
    super(text);
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        String link = linkAt(e.getPoint());
        if (link != null) {
          for (LinkListener l : linkListeners) {
            l.linkClicked(JHtmlLabel.this, link);
          }
        }
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        setCursor(linkAt(e.getPoint()) != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }

  public void addLinkListener(LinkListener listener) {
    linkListeners.add(listener);
  }

  public void removeLinkListener(LinkListener listener) {
    linkListeners.remove(listener);
  }

  /** The href of the link at the point, or null. */
  String linkAt(Point p) {
    View view = (View) getClientProperty(BasicHTML.propertyKey);
    if (view == null) {
      return null;
    }
    Rectangle bounds = new Rectangle(getInsets().left, getInsets().top, getWidth() - getInsets().left - getInsets().right,
        getHeight() - getInsets().top - getInsets().bottom);
    int pos = view.viewToModel(p.x, p.y, bounds, new Position.Bias[1]);
    Document doc = view.getDocument();
    if (pos < 0 || !(doc instanceof StyledDocument)) {
      return null;
    }
    AttributeSet anchor = (AttributeSet) ((StyledDocument) doc).getCharacterElement(pos).getAttributes().getAttribute(HTML.Tag.A);
    return anchor == null ? null : (String) anchor.getAttribute(HTML.Attribute.HREF);
  }
}
