/*
 * Result panel of the activation flow, turning one LicensingStatus into a header, a message and a
 * set of button actions. The constructor builds the labels, then updatePanelContent chooses one of
 * six cases: valid trial, valid paid license, expired trial, expired paid license, pending email
 * activation, or an error fallback, filling the labels with Messages text. The updateButtons
 * override resets the shared buttons and configures them for the status, handing most choices to
 * the dialog Controller. Two regular expressions pull an email address out of the status error
 * text for the already-used case and the pending case.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.ThemeSupport;
import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelLicenseConfirmationPanel extends AbstractActivationPanel {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicenseConfirmationPanel.class);
    private static final long serialVersionUID = 1L;
    private static final String EMAIL_ICON_DARK_MODE = "envelope_dark.png";
    private static final String EMAIL_ICON_LIGHT_MODE = "envelope.png";
    private static final String SUCCESS_ICON = "success.png";
    /**
     * Used with find(), so the phrase may appear anywhere in the error text; group 1 captures
     * whatever sits between the single quotes.
     */
    private static final Pattern emailAlreadyUsedPattern = Pattern.compile("Email address '(.*)' has already been used");
    /**
     * Must match the whole error text with matches(). Because the leading .* is greedy, group 1 is
     * the last token that follows whitespace, contains an @ and ends in a letter. Trailing
     * punctuation such as a full stop falls outside the group. Text with the address at the very
     * start, or spanning several lines, does not match.
     */
    private static final Pattern pendingMessagePattern = Pattern.compile(".*\\s(\\S+@\\S+[a-zA-Z]).*");

    private final JRebelActivationDialog.Controller dialogController;
    private final LicensingStatus licensingStatus;
    /**
     * Action for the Enter a license button in the expired-trial case.
     */
    private final ActionListener enterALicenseButtonClicked;
    /**
     * Source of isTrialActivated, which chooses both the trial message wording and whether
     * updateButtons uses the valid-trial button set.
     */
    private final LicenseChangeTracker licenseChangeTracker;

    protected JLabel labelHeader;
    protected JLabel labelMessage;

    /**
     * initComponents must run before updatePanelContent, because that method writes into
     * labelHeader and labelMessage.
     */
    public JRebelLicenseConfirmationPanel(@NotNull JRebelActivationDialog.Controller dialogController,
                                          @NotNull LicensingStatus licensingStatus,
                                          @NotNull ActivationPanelButtonManager buttonManager,
                                          @NotNull LicenseChangeTracker licenseChangeTracker,
                                          @NotNull ActionListener enterALicenseButtonClicked) {
        super(buttonManager);
        this.dialogController = dialogController;
        setName(getClass().getSimpleName());
        initComponents();
        this.licensingStatus = licensingStatus;
        this.licenseChangeTracker = licenseChangeTracker;
        this.enterALicenseButtonClicked = enterALicenseButtonClicked;
        updatePanelContent(licensingStatus, licenseChangeTracker.isTrialActivated());
    }

    /**
     * Valid and expired statuses are each split by the evaluation flag. Pending activation is
     * checked only when the status is neither valid nor expired, and anything else falls to the
     * default content. For example, valid plus evaluation shows the trial success text, while
     * valid without evaluation shows the paid-license text.
     */
    private void updatePanelContent(@NotNull LicensingStatus licensingStatus, boolean isTrialActivated) {
        if (licensingStatus.isValid() && licensingStatus.isEvaluation()) {
            setValidTrialPanelContent(licensingStatus, isTrialActivated);
        } else if (licensingStatus.isValid() && !licensingStatus.isEvaluation()) {
            setValidPaidLicensePanelContent(licensingStatus);
        } else if (licensingStatus.isExpired() && licensingStatus.isEvaluation()) {
            setExpiredLicensePanelContent("Your trial has expired", Messages.getTrialExpiredMessage(licensingStatus));
        } else if (licensingStatus.isExpired() && !licensingStatus.isEvaluation()) {
            setExpiredLicensePanelContent("JRebel has expired", Messages.getLicenseExpiredMessage(licensingStatus));
        } else if (licensingStatus.isActivationPending()) {
            setPendingEmailTrialPanelContent(licensingStatus, isTrialActivated);
        } else {
            setDefaultPanelContent(licensingStatus);
        }
    }

    /**
     * Shows the trial-expired header for every status no other case takes. The message is the
     * email-already-used text only when the error text contains the "status":-4 marker and the
     * quoted-address pattern is found. Otherwise it is the raw error text, or "Error reading
     * license" when that text is blank.
     */
    private void setDefaultPanelContent(@NotNull LicensingStatus licensingStatus) {
        labelHeader.setText("Your trial has expired");
        Matcher m = emailAlreadyUsedPattern.matcher(licensingStatus.errorMessage.getText());
        if (licensingStatus.errorMessage.getText().contains("\"status\":-4") && m.find()) {
            labelMessage.setForeground(UiColor.MESSAGE_COLOR_ERROR);
            labelMessage.setText(Messages.wrapHtml(Messages.getEmailAlreadyUsedMessage(m.group(1)), false));
        } else {
            labelMessage.setText(Messages.wrapHtml(!licensingStatus.errorMessage.isBlank() ? licensingStatus.errorMessage.getText() : "Error reading license", false));
        }
    }

    /**
     * Shared by the expired trial and expired paid cases; only the header and message text differ
     * between them.
     */
    private void setExpiredLicensePanelContent(String lblConfirmationYourTrialExpired, String trialExpiredMessage) {
        labelHeader.setText(lblConfirmationYourTrialExpired);
        labelMessage.setText(Messages.wrapHtml(trialExpiredMessage, false));
    }

    private void setValidPaidLicensePanelContent(@NotNull LicensingStatus licensingStatus) {
        labelHeader.setIcon(Icons.getIcon(SUCCESS_ICON));
        labelHeader.setText("JRebel is ready to use");
        labelMessage.setText(Messages.wrapHtml(Messages.getLicenseActivatedMessage(licensingStatus), false));
    }

    /**
     * A newly activated trial gets the activation message. An already active trial instead gets
     * the active message plus a bold prompt about paid licenses; this is the only place wrapHtml
     * gets true as its second argument.
     */
    private void setValidTrialPanelContent(@NotNull LicensingStatus licensingStatus, boolean isTrialActivated) {
        labelHeader.setIcon(Icons.getIcon(SUCCESS_ICON));
        labelHeader.setText("JRebel is ready to use");
        if (isTrialActivated) {
            labelMessage.setText(Messages.wrapHtml(Messages.getTrialActivatedMessage(licensingStatus), false));
        } else {
            labelMessage.setText(Messages.wrapHtml(Messages.getTrialActiveMessage(licensingStatus) + "\n\n<b>" + "Want to use a paid license instead?" + "</b>", true));
        }
    }

    /**
     * The envelope icon follows the light or dark theme. When the error text yields an address,
     * the message shows it in bold; otherwise a generic sentence without an address is used.
     */
    private void setPendingEmailTrialPanelContent(@NotNull LicensingStatus licensingStatus, boolean isTrialActivated) {
        labelHeader.setText("Check your email to activate the trial");
        labelHeader.setIcon(Icons.getIcon((ThemeSupport.getInstance().isLightMode() ? EMAIL_ICON_LIGHT_MODE : EMAIL_ICON_DARK_MODE)));
        Matcher m = pendingMessagePattern.matcher(licensingStatus.errorMessage.getText());
        String message;
        if (m.matches()) {
            message = String.format("In order to activate JRebel license you need to verify your account. We just sent an email to <b>%s</b>. Click the link in the email to activate automatically or use credentials given in the email to do so manually.", m.group(1));
        } else {
            message = "In order to activate JRebel license you need to verify your account. We just sent an email to you. Click the link in the email to activate automatically or use credentials given in the email to do so manually.";
        }
        labelMessage.setText(Messages.wrapHtml(message, false));
    }

    @Override
    protected JLabel getMessageLabel() {
        return labelMessage;
    }

    /**
     * Starts from buttonManager.reset(), then picks exactly one case. The checks differ from
     * updatePanelContent: the trial case tests isTrialActivated rather than the status, and the
     * pending case also requires the INTELLIJ product. For example, a valid trial that was not
     * just activated, or a pending status on another product, gets the last branch with Buy a
     * license and Close.
     */
    @Override
    protected void updateButtons() {
        log.info("updateButtons()");

        buttonManager.reset();

        if (isValidPaidLicense()) {
            dialogController.configureCloseButtonForValidLicense(buttonManager.closeButton, licenseChangeTracker);
        } else if (isValidTrial()) {
            dialogController.configureBuyLicenseButton(buttonManager.primaryButton, this::openWebPageBuyALicense);
            dialogController.configureCloseButtonForValidLicense(buttonManager.closeButton, licenseChangeTracker);
        } else if (isExpiredTrial()) {
            // Opens the extend-trial page built from the status in the browser; the secondary
            // button offers entering a license instead.
            buttonManager.primaryButton.configure(ActivationPanelButton.Content.EXTEND_MY_TRIAL, e ->
                    WebLink.browse(WebLink.getJrebelExtendTrialLink(licensingStatus)));

            buttonManager.secondaryButton.configure(ActivationPanelButton.Content.ENTER_A_LICENSE, enterALicenseButtonClicked);
        } else if (licensingStatus.isActivationPending() && JRebelClientAdapter.getInstance().getClientSettings().getProduct() == Product.INTELLIJ) {
            dialogController.configureResendEmailButton(buttonManager.primaryButton);
            dialogController.configureSupportButton(buttonManager.secondaryButton);
        } else {
            dialogController.configureBuyLicenseButton(buttonManager.primaryButton, this::openWebPageBuyALicense);
            dialogController.configureCloseButton(buttonManager.closeButton, dialogController::onCloseClick);
        }
    }

    private boolean isValidPaidLicense() {
        return licensingStatus.isValid() && !licensingStatus.isEvaluation();
    }

    /**
     * Depends only on the tracker and not on licensingStatus, so it is true after a trial
     * activation whatever status was passed in.
     */
    private boolean isValidTrial() {
        return licenseChangeTracker.isTrialActivated();
    }

    private boolean isExpiredTrial() {
        return licensingStatus.isExpired() && licensingStatus.isEvaluation();
    }


    private void openWebPageBuyALicense() {
        WebLink.browse(WebLink.getJrebelBuyALicenseLink(licensingStatus));
    }

    /**
     * The close button is always enabled whatever state is passed; only the primary and secondary
     * buttons follow the state.
     */
    @Override
    public void setFormEnabled(boolean state) {
        buttonManager.primaryButton.setEnabled(state);
        buttonManager.secondaryButton.setEnabled(state);
        buttonManager.closeButton.setEnabled(true);
    }

    /**
     * The initial header and message texts are always replaced, because every branch of
     * updatePanelContent sets both. Fixing the message label's minimum, maximum and preferred
     * sizes to 445 by 220 keeps the panel width the same regardless of message length.
     */
    private void initComponents() {
        labelHeader = new JLabel();
        labelMessage = new JLabel();

        setMaximumSize(new Dimension(556, 339));

        // Keeps the font's current style bits and adds bold at 16 points. With vertical text
        // position BOTTOM and horizontal CENTER, any icon set later sits above the text.
        labelHeader.setFont(labelHeader.getFont().deriveFont(labelHeader.getFont().getStyle() | Font.BOLD, 16f));
        labelHeader.setHorizontalAlignment(SwingConstants.LEFT);
        labelHeader.setText("JRebel Activated");
        labelHeader.setName("jrebel.activation.jrebel.activated");
        labelHeader.setIconTextGap(12);
        labelHeader.setVerticalTextPosition(SwingConstants.BOTTOM);
        labelHeader.setHorizontalTextPosition(SwingConstants.CENTER);

        labelMessage.setText("<html><body>Your JRebel Trial ends at <br>We have sent you a confirmation at </body></html>");
        labelMessage.setVerticalAlignment(SwingConstants.TOP);
        labelMessage.setMaximumSize(new Dimension(445, 220));
        labelMessage.setMinimumSize(new Dimension(445, 220));
        labelMessage.setName("jrebel.activation.jrebe.activated.text");
        labelMessage.setPreferredSize(new Dimension(445, 220));
        labelMessage.setHorizontalAlignment(SwingConstants.CENTER);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, both labels are centred in one column after a 27-pixel left gap.
        // Vertically, the header sits 21 pixels from the top and 18 pixels above the message,
        // which starts at a preferred height of 256 and may grow.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(27, 27, 27)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(labelHeader)
                                        .addComponent(labelMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(labelHeader)
                                .addGap(18, 18, 18)
                                .addComponent(labelMessage, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }
}
