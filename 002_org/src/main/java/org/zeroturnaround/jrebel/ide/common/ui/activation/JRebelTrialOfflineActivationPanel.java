package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * The trial tab when the trial registration service cannot be reached: the trial is registered on
 * the web page, which sends the license to paste into the license tab.
 */
public class JRebelTrialOfflineActivationPanel extends AbstractActivationPanel {
  private static final long serialVersionUID = 1L;

  public interface Controller {
    /** Opens the offline registration page; by default in the browser. */
    default void onButtonOfflineRegistration(JRebelTrialOfflineActivationPanel panel, String registrationLink) {
      WebLink.browseAsync(registrationLink);
    }
  }

  private final Controller controller;
  private final JHtmlLabel labelMessage = new JHtmlLabel();

  public JRebelTrialOfflineActivationPanel(@NotNull Controller controller, ActivationPanelButtonManager buttonManager) {
    super(buttonManager);
    setName(getClass().getSimpleName());
    this.controller = controller;
    setLayout(new BorderLayout());
    JLabel text = new JLabel(Messages.wrapHtml("The trial registration service cannot be reached from here. "
        + "Register your free trial on the web page and enter the license you receive on the license tab.", false));
    text.setVerticalAlignment(SwingConstants.TOP);
    text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    add(text, BorderLayout.CENTER);
    labelMessage.setText("   ");
    add(labelMessage, BorderLayout.SOUTH);
  }

  @Override
  protected JLabel getMessageLabel() {
    return labelMessage;
  }

  @Override
  protected void updateButtons() {
    buttonManager.reset();
    buttonManager.primaryButton.configure(ActivationPanelButton.Content.REGISTER, e -> controller.onButtonOfflineRegistration(this,
        WebLink.getOfflineRegistrationLink(JRebelClientAdapter.getInstance().getClientSettings().getProduct())));
  }

  @Override
  public void setFormEnabled(boolean state) {
    buttonManager.primaryButton.setEnabled(state);
  }
}
