/*
 * Shows the current JRebel license state as a Swing panel that rebuilds itself whenever the
 * Watcher reports a license change. refresh starts one background daemon thread, guarded by the
 * shared CURRENT_EXECUTING slot, which runs doBusiness. doBusiness first shows a progress label,
 * then reads Watcher's last LicensingStatus and fills the panel through SwingUtils helpers in one
 * of three ways: a pending-activation message, a GridBagLayout grid of label/value rows with an
 * activate button, or the not-activated content. The protected hooks let subclasses pick the theme
 * colors and decide which optional parts appear, and dispose must be called to unregister the
 * listener.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Gui component which shows current license info. For example: what is currently activated, is it offline or not, when it expires, etc.
 */
public class LicenseDataPanel
extends JPanel {
  private static final long serialVersionUID = 1L;
  
  public static final Icon VALID_ICON = Icons.getIcon("errorsOK");
  public static final Icon ERROR_ICON = Icons.getIcon("errorsFound");
  
  /**
   * Each pair holds the light-mode color at index 0 and the dark-mode color at index 1, picked
   * through getColorModeIndex; changeThemeColors swaps them by plain text replacement, so every
   * hex string must differ from every other one.
   */
  private static final String[] COLOR_GRAY_TEXT = new String[] { "#6C707E", "#6F737A" };
  private static final String[] COLOR_GREEN_FG  = new String[] { "#1E6B33", "#D4FAD7" };
  private static final String[] COLOR_GREEN_BG  = new String[] { "#C5E5CC", "#375239" };
  private static final String[] COLOR_RED_FG    = new String[] { "#AD2B38", "#F7CCC6" };
  private static final String[] COLOR_RED_BG    = new String[] { "#FAD4D8", "#9C4E4E" };
  
  /**
   * An extra cell kind accepted by add_SwingSafe, rendered as a top-aligned label that carries an
   * icon.
   */
  private static final class TextAndIcon {
    final String text;
    final Icon icon;

    private TextAndIcon(String text, Icon icon) {
      this.text = text;
      this.icon = icon;
    }
  }

  
  
  /**
   * Static, so it is shared by every panel instance: at most one refresh thread runs at a time,
   * and refresh requests made while it runs are dropped, not queued.
   */
  public static final AtomicReference<Thread> CURRENT_EXECUTING = new AtomicReference<Thread>();
  
  private final GridBagLayout gbl = new GridBagLayout();
  private final JPanel grid = new JPanel(gbl);
  private final JPanel rightPanel = new JPanel(new FlowLayout());
  /**
   * Created by the refresh thread only for server-sourced licenses, and disposed before each
   * rebuild and in dispose.
   */
  private LicServerPanel offlinePanel;

  /**
   * The changed license passed in is ignored; refresh re-reads the whole status from Watcher.
   */
  private final Watcher.Listener licenseListener = license -> SwingUtils.safeSwingOperation(this::refresh);
  
  /**
   * Read when the button is clicked, not when it is built, so a controller set later still reaches
   * existing buttons; while it is null, clicks do nothing.
   */
  private volatile LicenseDataPanelController controller;
  public void setController(LicenseDataPanelController controller) {
    this.controller = controller;
  }
  
  public LicenseDataPanelController getController() {
    return this.controller;
  }
  
  /**
   * The first refresh starts before the listener is registered, and the panel stays registered
   * with the singleton Watcher until dispose is called.
   */
  public LicenseDataPanel() {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    refresh();
    Watcher.getInstance().listenForLicenseChange(this.licenseListener);
  }
  
  private void disposeOfflinePanel() {
    // Copied to a local so the null check and the dispose call act on the same instance.
    LicServerPanel offlinePanel = this.offlinePanel;
    if (offlinePanel != null) {
      offlinePanel.dispose();
      this.offlinePanel = null;
    }
  }
  
  public void dispose() {
    disposeOfflinePanel();
    Watcher.getInstance().removeLicenseChangeListener(this.licenseListener);
  }

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseDataPanel.class);
  
  /**
   * A new thread is built on every call but started only if it wins the compare-and-set on the
   * empty slot; otherwise it is discarded unstarted.
   */
  private void refresh() {
    Thread t = new Thread(this::doBusiness, "rebel-LicenseDataPanelThread");
    t.setDaemon(true);
    if (CURRENT_EXECUTING.compareAndSet(null, t)) {
      t.start();
    }
  }
  
  private void doBusiness() {
    try {
      // Clearing grid and rightPanel here is what stops rows and buttons from an earlier run being
      // added twice, because later steps only append to them.
      SwingUtils.safeSwingOperationBlocking(() -> {
        disposeOfflinePanel();
        removeAll();
        setLayout(new BorderLayout());
        ImageIcon imgIcon = Icons.getAnimatedIcon("progressicon.gif");
        JLabel indicator = new JLabel("Acquiring license data...", imgIcon, JLabel.CENTER);
        imgIcon.setImageObserver(indicator);
        add(indicator, BorderLayout.CENTER);
        revalidate();
        grid.removeAll();
        rightPanel.removeAll();
        repaint();
      });
      LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();
      // The early return skips the final relayout block, which is fine because
      // setCenterAndActivateLabel_SwingSafe revalidates itself; the finally block still frees
      // CURRENT_EXECUTING.
      if (status.isActivationPending()) {
        log.debug("Detected pending state [" + status.getActivationStatus().getMessage() + ']');
        setCenterAndActivateLabel_SwingSafe(status.getActivationStatus().getMessage(), status.hasLicense());
        return;
      } else {
        // Removes the progress label before the grid goes in on the west side.
        safeRemoveAll();
        safeAdd(grid, BorderLayout.WEST);
        if (status.hasValidLicenseType()) {
          safeAdd(rightPanel, BorderLayout.EAST);
          safeAddToParent(rightPanel, makeActivateButton(status.hasLicense()));
          String type = LicenseInfoFormatter.translateLicenseType(status.license.getLicenseType());
          String source = LicenseInfoFormatter.translateLicenseSource(status.license.getLicenseSource());
          // Server licenses take their expiry from the license-server field, and all other
          // licenses take it from the plain valid-until date.
          Calendar validTo = status.hasServerLicense() ? status.license.getLicenseServerLicenseValidUntil() : status.license.getValidUntil();
          int colorModeIndex = getColorModeIndex();
          int row = 0;
          if (status.isValid()) { // IS ACTIVE
            String daysLeftText = getDaysLeftText(status);
            // When no day count applies, the Active badge is shown with nothing after it.
            String daysLeftHtml = daysLeftText != null ? " " + HtmlUtils.color(daysLeftText, COLOR_GRAY_TEXT[colorModeIndex]) : "";
            row = add_SwingSafe(row, "Validity: ", HtmlUtils.html(HtmlUtils.fatColors("&nbsp;Active&nbsp;", COLOR_GREEN_FG[colorModeIndex], COLOR_GREEN_BG[colorModeIndex]) + daysLeftHtml));
          } else if (status.hasError() && !status.isExpired()) { // INVALID BECAUSE OF AN ERROR
            row = add_SwingSafe(row, statusErrorLine(status.errorMessage));
          } else {
            String message = status.isExpired() ? "&nbsp;Expired&nbsp;" : "&nbsp;Not valid&nbsp;";
            row = add_SwingSafe(row, "Validity: ", HtmlUtils.html(HtmlUtils.fatColors(message, COLOR_RED_FG[colorModeIndex], COLOR_RED_BG[colorModeIndex])));
          }
          // The Long.MIN_VALUE and Long.MAX_VALUE sentinels stand for no fixed end date, so no
          // Expires row is shown for them.
          if (isValidExpirationCalendar(validTo)) {
            String expiryDate = LicenseUtils.getExpiryDateDisplayStringForDedicatedLicense(validTo.getTime());
            row = add_SwingSafe(row, "Expires: ", HtmlUtils.html(HtmlUtils.fat(expiryDate)));
          }
          row = add_SwingSafe(row, "License type: ", HtmlUtils.html(HtmlUtils.fat(type)));
          row = add_SwingSafe(row, "License source: ", HtmlUtils.html(HtmlUtils.fat(source)));
          String registered = status.license.getLicenseeName();
          if (registered != null) {
            row = add_SwingSafe(row, "Licensed to: ", HtmlUtils.html(HtmlUtils.fat(registered)));
          }
          // Must come after the last data row, so that the filler cell takes up the rest of the
          // grid's space.
          addEndRow_SwingSafe(row);
          
          if (status.license.getLicenseSource() == LicenseSource.SERVER && isWorkOfflineComponentAvailable()) {
            // The callback given to the offline panel does nothing, so its status changes do not
            // trigger a refresh here.
            offlinePanel = new LicServerPanel(licensingStatus -> {});
            setBottomComponent_SwingSafe(offlinePanel);
          }
        } else { // NO LICENSE
          SwingUtils.safeSwingOperationBlocking(() -> {
            JPanel notActivatedPanel = createNotActivatedModeContent(status);
            add(notActivatedPanel);
          });
        }
      }
      SwingUtils.safeSwingOperation(() -> {
        revalidate();
        doLayout();
        repaint();
      });
    } finally {
      // Clears the slot only if this thread still owns it, and the finally block makes sure a
      // failing run does not block every later refresh.
      CURRENT_EXECUTING.compareAndSet(Thread.currentThread(), null);
    }
  }
  
  protected boolean isWorkOfflineComponentAvailable() {
    return true;
  }

  /**
   * Shows the status error, with clickable links, when there is one, and otherwise a plain notice;
   * the button always reads Activate now.
   */
  protected JPanel createNotActivatedModeContent(LicensingStatus status) {
    JPanel panel = new JPanel(new FlowLayout());
    if (status != null && status.hasError()) {
      panel.add(statusError(status.errorMessage));
    } else {
      panel.add(new JLabel("JRebel is not activated. "));
    }
    panel.add(makeActivateButton(false));
    return panel;
  }
  
  private static boolean isValidExpirationCalendar(Calendar validTo) {
    // Expiry is shown only for a real date, not null and not either Long sentinel.
    return validTo != null && validTo.getTimeInMillis() != Long.MIN_VALUE && validTo.getTimeInMillis() != Long.MAX_VALUE;
  }

  //
  // HELPERS
  //
  
  private JLabel statusError(LicensingMessage message) {
    JHtmlLabel l = new JHtmlLabel(statusErrorText(message));
    l.addLinkListener((source, link) -> WebLink.browseAsync(link));
    return l;
  }

  /**
   * Appends the link's HTML after the description, so the result is meant for an HTML-rendering
   * label such as the JHtmlLabel in statusError.
   */
  private String statusErrorText(LicensingMessage message) {
    String error = message.getDescription();
    if (message.getWebLink() != null) {
      error += " " + message.getWebLink().getHtml();
    }
    return error;
  }
  
  /**
   * Builds a single left-flowing row: the bold description with the error icon, then the
   * call-to-action text and the hyperlink if present.
   */
  private JComponent statusErrorLine(LicensingMessage message) {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(_wrap(HtmlUtils.html(HtmlUtils.fat(message.getDescription())), ERROR_ICON));
    if (message.getCallToAction() != null) {
      panel.add(new JLabel(message.getCallToAction()));
    }
    if (message.getWebLink() != null) {
      JHyperLabel webLink = new JHyperLabel(message.getWebLink().getDescription(), message.getWebLink().getLink().toString());
      webLink.addHyperlabelActionListener(WebLink::browseAsync);
      panel.add(webLink);
    }
    return panel;
  }
  
  private void safeRemoveAll() {
    SwingUtils.safeSwingOperationBlocking(() -> {
      removeAll();
      revalidate();
      repaint();
    });
  }
  
  private void safeAddToParent(JComponent parent, JComponent child) {
    SwingUtils.safeSwingOperationBlocking(() -> parent.add(child));
  }
  
  private void safeAdd(JComponent compo, Object layout) {
    SwingUtils.safeSwingOperationBlocking(() -> add(compo, layout));
  }

  private JComponent makeActivateButton(boolean alreadyActivated) {
    // The label depends only on the flag, so the same button opens the activation dialog whether
    // it reads Change license or Activate now.
    JButton button = new JButton(alreadyActivated ? "Change license" : "Activate now");
    button.addActionListener(e -> {
      LicenseDataPanelController theController = LicenseDataPanel.this.controller;
      if (theController != null) {
        theController.doOpenActivationDialog();
      }
    });
    return button;
  }
  
  /**
   * Top alignment keeps label and value cells lined up when one of them wraps onto more lines.
   */
  private static JComponent _wrap(String text, boolean alignLeft) {
    JLabel label = new JLabel(text);
    label.setVerticalAlignment(SwingConstants.TOP);
    label.setHorizontalAlignment(alignLeft ? SwingConstants.LEFT : SwingConstants.RIGHT);
    return label;
  }
  
  private JComponent _wrap(String text, Icon icon) {
    JLabel label = new JLabel(text);
    label.setVerticalAlignment(SwingConstants.TOP);
    label.setIcon(icon);
    return label;
  }
  
  private void setCenterAndActivateLabel_SwingSafe(String text, boolean hasLicense) {
    SwingUtils.safeSwingOperationBlocking(() -> {
      removeAll();
      String html = "<html><body style='width:200px'>" + text.replaceAll("\\S+@\\S+[a-zA-Z]", "<a href=\"#\">$0</a>") + "</body></html>";
      add(_wrap(html, true), BorderLayout.CENTER);
      if (isShowActionWhenActivationPending(hasLicense)) {
        // rightPanel was emptied at the start of doBusiness, so only this one button ends up in
        // it.
        rightPanel.add(makeActivateButton(hasLicense));
        add(rightPanel, BorderLayout.EAST);
      }
      revalidate();
      repaint();
    });
  }
  
  protected boolean isShowActionWhenActivationPending(boolean hasLicense) {
    return true;
  }
  
  private void setBottomComponent_SwingSafe(JComponent component) {
    SwingUtils.safeSwingOperationBlocking(() -> {
      add(component, BorderLayout.SOUTH);
      revalidate();
      repaint();
    });
  }
  
  private void addEndRow_SwingSafe(int row) {
    SwingUtils.safeSwingOperationBlocking(() -> {
      Insets insets = new Insets(0, 0, 0, 0);
      // A gridwidth of 0 equals GridBagConstraints.REMAINDER, and both weights are 1.0, so this
      // empty panel takes all leftover space and pushes the real rows to the top-left.
      GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, row, 0, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0);
      JPanel p = new JPanel();
      gbl.setConstraints(p, c);
      grid.add(p);
    });
  }
  
  /**
   * Turns each object into one cell of the given row and returns the next row index. The first
   * cell is anchored EAST, the last is anchored WEST and spans the rest of the row, and any cells
   * between are centered. A single object counts as first, so it is anchored EAST but still spans
   * the row. An unsupported type throws IllegalArgumentException.
   */
  private int add_SwingSafe(int row, Object... objs) {
    SwingUtils.safeSwingOperationBlocking(() -> {
      for (int x = 0; x < objs.length; x++) {
        Object obj = objs[x];
        JComponent component;
        if (obj instanceof JComponent) {
          component = (JComponent)obj;
        } else if (obj instanceof String) {
          component = _wrap((String)obj, true);
        } else if (obj instanceof TextAndIcon) {
          component = _wrap(((TextAndIcon)obj).text, ((TextAndIcon)obj).icon);
        } else {
          throw new IllegalArgumentException("Unsupported object " + obj);
        }
        int anchor = GridBagConstraints.CENTER;
        if (x == 0) {
          anchor = GridBagConstraints.EAST;
        } else if (x == objs.length - 1) {
          anchor = GridBagConstraints.WEST;
        }
        int gridwidth = x == objs.length - 1 ? GridBagConstraints.REMAINDER : 1;
        Insets insets = new Insets(4, 15, 4, 0);
        GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, row, gridwidth, 1, 1.0, 0.0, anchor, GridBagConstraints.HORIZONTAL, insets, 0, 0);
        gbl.setConstraints(component, c);
        grid.add(component);
      }
    });
    return row + 1;
  }
  
  /**
   * Default palette; subclasses return false for dark mode, which selects index 1 of each color
   * pair.
   */
  protected boolean isLightMode() {
    return true;
  }
  
  private int getColorModeIndex() {
    return isLightMode() ? 0 : 1;
  }
  
  private static String getDaysLeftText(LicensingStatus status) {
    Calendar validTo = status.hasServerLicense() ? status.license.getLicenseServerLicenseValidUntil() : status.license.getValidUntil();
    if (validTo == null || validTo.getTimeInMillis() == Long.MIN_VALUE || validTo.getTimeInMillis() == Long.MAX_VALUE || !status.isValid()) {
      return null;
    }
    // DAYS.between counts whole 24-hour spans only, and the +1 rounds up: 5 hours left gives 0+1,
    // shown as 1 day left, and 30 hours left gives 1+1, shown as 2 days left.
    long days = ChronoUnit.DAYS.between(Instant.now(), validTo.toInstant()) + 1;
    if (days == 1) {
      return "1 day left";
    } else {
      return days + " days left";
    }
  }
  
  /**
   * Walks every nested component breadth-first and, in HTML labels that carry inline color styles,
   * swaps each hex value of the other mode for its counterpart in the current mode.
   */
  protected void changeThemeColors() {
    LinkedList<Component> allComponents = new LinkedList<>();
    allComponents.addAll(Arrays.asList(getComponents()));
    int colorIndex = getColorModeIndex();
    // XOR with 1 turns index 0 into 1 and 1 into 0.
    int oppositeIndex = colorIndex ^ 1;
    while (!allComponents.isEmpty()) {
      Component comp = allComponents.pop();
      if (comp instanceof Container) {
        allComponents.addAll(Arrays.asList(((Container)comp).getComponents()));
      }
      if (comp instanceof JLabel) {
        JLabel label = (JLabel)comp;
        String text = label.getText();
        if (text.startsWith("<html>") && (text.contains("color:") || text.contains("background:"))) {
          for (String[] colorPair : new String[][] { COLOR_GRAY_TEXT, COLOR_GREEN_FG, COLOR_GREEN_BG, COLOR_RED_FG, COLOR_RED_BG }) {
            text = text.replace(colorPair[oppositeIndex], colorPair[colorIndex]);
          }
        }
        label.setText(text);
      }
    }
  }
}
