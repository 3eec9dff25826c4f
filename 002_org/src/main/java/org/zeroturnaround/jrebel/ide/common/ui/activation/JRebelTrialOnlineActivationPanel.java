/*
 * Builds a Swing form that collects first name, last name, email, phone and company plus a
 * license-agreement checkbox, and turns the filled-in form into a TrialRegistrationFormData handed
 * to the injected Controller. Each text field gets an input verifier and a FieldListener. Every
 * edit recomputes whether the shared primary button from the ActivationPanelButtonManager is
 * enabled, while the icon beside the field shows OK, invalid or blank. The constructor must attach
 * verifiers before listeners and pre-filled text, because setting text fires the listeners, which
 * call verify. Field errors reported in messages come back through processMessage, which marks the
 * named fields invalid.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingImpl;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.PhoneFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.TextFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelTrialOnlineActivationPanel extends AbstractActivationPanel {

    private static final long serialVersionUID = -2713450486561702088L;
    
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelTrialOnlineActivationPanel.class);

    /**
     * Used only for the trailing asterisk that marks each of the five prompts as mandatory.
     */
    private static final Color COLOR_MANDATORY_ASTERISK = new Color(183, 29, 41); // #b71d29

    private final Controller controller;

    /**
     * A new TYPE_INT_ARGB image starts fully transparent, so this is a blank icon exactly as large
     * as FORM_FIELD_OK. Swapping between it, OK and invalid therefore never changes the width of
     * the status column.
     */
    private static final Icon EMPTY_STATE_PLACE_HOLDER = new ImageIcon(new BufferedImage(Icons.FORM_FIELD_OK.getIconWidth(), Icons.FORM_FIELD_OK.getIconHeight(), BufferedImage.TYPE_INT_ARGB));

    /**
     * One listener instance is kept, so every updateButtons call passes configure the same object
     * instead of a new lambda.
     */
    private final ActionListener activateJRebelButtonListener = this::buttonStartTrialActionPerformed;

    /**
     * Receives the panel itself together with the trimmed form data when the user presses
     * Register.
     */
    public interface Controller {
        void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel panel, TrialRegistrationFormData formData);
    }

    /**
     * The steps run in a fixed order: components are built, prompts and blank icons are set, the
     * pending status is shown, verifiers are attached, listeners are added and the names are
     * pre-filled. Verifiers must exist before the listeners and the pre-fill, since setText fires
     * insertUpdate, which reaches verify through updateButtons and updateIcon. A missing verifier
     * would fail there.
     */
    public JRebelTrialOnlineActivationPanel(@NotNull Controller controller, ActivationPanelButtonManager buttonManager) {
        super(buttonManager);

        setName(getClass().getSimpleName());
        this.controller = controller;

        initComponents();

        // Runs after initComponents, which creates these labels and their plain text. Whitespace
        // becomes &nbsp; so the HTML label cannot wrap inside the prompt. For example, "First
        // name:" becomes "First&nbsp;name:" followed by a red "*".
        for (JLabel prompt : new JLabel[] { labelFirstName, labelLastName, labelEmail, labelPhone, labelCompany }) {
            final String plain = prompt.getText();
            final String html = HtmlUtils.html(plain.replaceAll("\\s", "&nbsp;") + HtmlUtils.color("*", COLOR_MANDATORY_ASTERISK));
            prompt.setText(html);
        }
        // Every status label starts with the transparent placeholder so the column keeps its width
        // before any field is checked.
        labelStateName.setIcon(EMPTY_STATE_PLACE_HOLDER);
        labelStateSurname.setIcon(EMPTY_STATE_PLACE_HOLDER);
        labelStateEmail.setIcon(EMPTY_STATE_PLACE_HOLDER);
        labelStatePhone.setIcon(EMPTY_STATE_PLACE_HOLDER);
        labelStateCompany.setIcon(EMPTY_STATE_PLACE_HOLDER);

        final ActivationStatus activationStatus = new JRebelLicensingImpl().getLicensingStatus().getActivationStatus();

        // Replaces the "Error" text set in initComponents with blank text. It is overwritten only
        // when the licensing status reports a pending activation, which shows that status message
        // with the in-progress icon.
        labelMessage.setText("   ");
        if (activationStatus != null && activationStatus.isPending()) {
            labelMessage.setText(activationStatus.getMessage());
            labelMessage.setIcon(Icons.ACTIVATION_IN_PROGRESS);
        }

        // First name, last name and company share the plain text verifier. Email and phone get
        // their own format checks.
        textFieldFirstName.setInputVerifier(new TextFormFieldVerifier());
        textFieldLastName.setInputVerifier(new TextFormFieldVerifier());
        textFieldEmail.setInputVerifier(new EmailFormFieldVerifier());
        textFieldPhone.setInputVerifier(new PhoneFormFieldVerifier());
        textFieldCompany.setInputVerifier(new TextFormFieldVerifier());

        // Pairs each text field with the status label in the same grid row. A wrong pairing would
        // show one field's result beside another.
        addFieldListener(textFieldFirstName, labelStateName);
        addFieldListener(textFieldLastName, labelStateSurname);
        addFieldListener(textFieldEmail, labelStateEmail);
        addFieldListener(textFieldPhone, labelStatePhone);
        addFieldListener(textFieldCompany, labelStateCompany);

        // Only first and last name are pre-filled. Because the fields have not had focus yet,
        // these setText calls immediately show OK or invalid icons for them, while email, phone
        // and company stay blank.
        final TrialRegistrationFormData formData = TrialRegistrationFormData.preFilled();
        textFieldFirstName.setText(formData.getFirstName());
        textFieldLastName.setText(formData.getLastName());
        doLayout();
    }

    /**
     * One FieldListener serves as both the document listener and the focus listener of its field,
     * so both event kinds share its focusedAtLeastOnce flag.
     */
    private void addFieldListener(JTextField textField, JLabel label) {
        final FieldListener fieldListener = new FieldListener(textField, label);
        textField.getDocument().addDocumentListener(fieldListener);
        textField.addFocusListener(fieldListener);
    }

    /**
     * Keeps the button state current on every edit, but limits when the status icon changes.
     * Before the field has ever had focus, each change updates the icon, which covers programmatic
     * text such as the pre-fill. After the first focus, the icon changes only on focus loss, so a
     * half-typed value is not flagged while the user is still typing.
     */
    final class FieldListener implements DocumentListener, FocusListener {

        private final JTextField textField;
        private final JLabel statusIndicator;
        /**
         * Set on the first focusGained and never cleared. From then on, document events stop
         * touching the icon.
         */
        private boolean focusedAtLeastOnce;

        FieldListener(JTextField textField, JLabel statusIndicator) {
            this.textField = textField;
            this.statusIndicator = statusIndicator;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            // Runs on every insert, whatever the focus state, so the Register button follows each
            // keystroke.
            updateButtons();
            if (!focusedAtLeastOnce) {
                updateIcon();
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateButtons();
            if (!focusedAtLeastOnce) {
                updateIcon();
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateButtons();
            if (!focusedAtLeastOnce) {
                updateIcon();
            }
        }

        @Override
        public void focusGained(FocusEvent e) {
            focusedAtLeastOnce = true;
        }

        /**
         * Re-checks on every focus loss, including the first. Leaving an empty field puts back the
         * blank placeholder rather than the invalid icon.
         */
        @Override
        public void focusLost(FocusEvent e) {
            updateIcon();
        }

        /**
         * An empty field always shows the placeholder. Any other text shows OK or invalid
         * depending on the field's own verifier, so this needs a verifier to be set.
         */
        protected void updateIcon() {
            if (textField.getText().isEmpty()) {
                statusIndicator.setIcon(EMPTY_STATE_PLACE_HOLDER);
            } else {
                if (textField.getInputVerifier().verify(textField)) {
                    statusIndicator.setIcon(Icons.FORM_FIELD_OK);
                } else {
                    statusIndicator.setIcon(Icons.FORM_FIELD_INVALID);
                }
            }
        }
    }

    @Override
    protected String processMessage(String message) {
        return Messages.processMessage(message, new Messages.InvalidCallback() {

            @Override
            public void invalidField(String fieldName) {
                // These are field names as they appear in the processed message, mapped to the
                // status labels. A name not listed here is ignored and leaves every icon
                // unchanged.
                if (fieldName.equals("first_name")) {
                    labelStateName.setIcon(Icons.FORM_FIELD_INVALID);
                } else if (fieldName.equals("last_name")) {
                    labelStateSurname.setIcon(Icons.FORM_FIELD_INVALID);
                } else if (fieldName.equals("phone")) {
                    labelStatePhone.setIcon(Icons.FORM_FIELD_INVALID);
                } else if (fieldName.equals("organization")) {
                    labelStateCompany.setIcon(Icons.FORM_FIELD_INVALID);
                } else if (fieldName.equals("email")) {
                    labelStateEmail.setIcon(Icons.FORM_FIELD_INVALID);
                }
            }
        });
    }

    @Override
    protected JLabel getMessageLabel() {
        return labelMessage;
    }

    private JCheckBox checkBoxAgreed;
    private Box.Filler filler1;
    private Box.Filler filler2;
    private Box.Filler filler4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel4;
    private JLabel labelCompany;
    private JLabel labelEmail;
    private JLabel labelFillOutFormToStart;
    private JLabel labelFirstName;
    private org.zeroturnaround.jrebel.ide.common.ui.activation.JHtmlLabel labelImpliedConsent;
    private JLabel labelLastName;
    private org.zeroturnaround.jrebel.ide.common.ui.activation.JHtmlLabel labelMessage;
    private JLabel labelPhone;
    private JLabel labelStateCompany;
    private JLabel labelStateEmail;
    private JLabel labelStateName;
    private JLabel labelStatePhone;
    private JLabel labelStateSurname;
    private JLabel labelTextThatUserAgree;
    private JTextField textFieldCompany;
    private JTextField textFieldEmail;
    private JTextField textFieldFirstName;
    private JTextField textFieldLastName;
    private JTextField textFieldPhone;

    /**
     * Lays the panel out as one GridBagLayout. Row 0 holds the intro line and row 1 the message.
     * Rows 2 to 6 hold the prompts in column 0, the text fields across columns 1 and 2, and the
     * status icons in column 3. Row 7 holds the consent text and row 8 the agreement checkbox.
     */
    private void initComponents() {
        labelFillOutFormToStart = new JLabel();
        labelFirstName = new JLabel();
        labelLastName = new JLabel();
        labelEmail = new JLabel();
        labelPhone = new JLabel();
        labelCompany = new JLabel();
        textFieldFirstName = new JTextField();
        textFieldLastName = new JTextField();
        textFieldEmail = new JTextField();
        textFieldPhone = new JTextField();
        textFieldCompany = new JTextField();
        labelStateName = new JLabel();
        labelStateSurname = new JLabel();
        labelStateEmail = new JLabel();
        labelStatePhone = new JLabel();
        labelStateCompany = new JLabel();
        jPanel4 = new JPanel();
        labelImpliedConsent = new org.zeroturnaround.jrebel.ide.common.ui.activation.JHtmlLabel();
        // Horizontal fillers with a maximum width of 32767 and, where added, weightx 1000 take the
        // spare width in their sub-panel, so the real content stays packed to the left.
        filler4 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        jPanel1 = new JPanel();
        checkBoxAgreed = new JCheckBox();
        labelTextThatUserAgree = new JHyperLabel("the License Agreement.", "https://vendor.example/software/eula/");
        filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        filler2 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767));
        jPanel2 = new JPanel();
        labelMessage = new org.zeroturnaround.jrebel.ide.common.ui.activation.JHtmlLabel();

        // Sets the preferred size of the whole form to 480 by 360 pixels.
        setPreferredSize(new Dimension(480, 360));
        setLayout(new GridBagLayout());

        labelFillOutFormToStart.setText("Fill out the form to register for your 14-day free trial of JRebel and XRebel.");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(8, 16, 0, 16);
        add(labelFillOutFormToStart, gridBagConstraints);

        labelFirstName.setText("First name:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 16, 8, 8);
        add(labelFirstName, gridBagConstraints);

        labelLastName.setText("Last name:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 16, 8, 8);
        add(labelLastName, gridBagConstraints);

        labelEmail.setText("Email:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 16, 8, 8);
        add(labelEmail, gridBagConstraints);

        labelPhone.setText("Phone:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 16, 8, 8);
        add(labelPhone, gridBagConstraints);

        labelCompany.setText("Company:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 16, 8, 8);
        add(labelCompany, gridBagConstraints);

        // These component names are the only fixed identifiers on the fields. validateField logs
        // them when a check fails.
        textFieldFirstName.setName("jrebel.activation.first.name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // A weightx of 1.0 lets only the text-field columns grow when the panel widens. Labels and
        // icons keep their preferred width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        add(textFieldFirstName, gridBagConstraints);

        textFieldLastName.setName("jrebel.activation.last.name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        add(textFieldLastName, gridBagConstraints);

        textFieldEmail.setName("jrebel.activation.email");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        add(textFieldEmail, gridBagConstraints);

        textFieldPhone.setName("jrebel.activation.phone");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        add(textFieldPhone, gridBagConstraints);

        textFieldCompany.setName("jrebel.activation.company");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        add(textFieldCompany, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        add(labelStateName, gridBagConstraints);

        labelStateSurname.setHorizontalAlignment(SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        add(labelStateSurname, gridBagConstraints);

        labelStateEmail.setHorizontalAlignment(SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        add(labelStateEmail, gridBagConstraints);

        labelStatePhone.setHorizontalAlignment(SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        add(labelStatePhone, gridBagConstraints);

        labelStateCompany.setHorizontalAlignment(SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        add(labelStateCompany, gridBagConstraints);

        jPanel4.setLayout(new GridBagLayout());

        labelImpliedConsent.setText("By submitting this form, you agree to being contacted with regard to JRebel evaluation. <a href=\"https://vendor.example/legal/eval-data-processing/\">Learn more</a>.");
        // Links clicked inside the consent HTML are opened through WebLink.browseAsync with the
        // link the label reports.
        labelImpliedConsent.addLinkListener((s, link) -> WebLink.browseAsync(link));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanel4.add(labelImpliedConsent, gridBagConstraints);

        filler4.setFocusCycleRoot(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1000;
        jPanel4.add(filler4, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The consent sub-panel fills its whole cell across all four columns, with a 16-pixel
        // margin on the left, right and bottom.
        gridBagConstraints.insets = new Insets(6, 16, 16, 16);
        add(jPanel4, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        checkBoxAgreed.setText("I agree with the terms and conditions of ");
        checkBoxAgreed.setName("jrebel.activation.agree.terms");
        // Toggling the checkbox re-runs updateButtons, because agreement is the last condition for
        // enabling Register.
        checkBoxAgreed.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                checkBoxAgreedActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(checkBoxAgreed, gridBagConstraints);

        labelTextThatUserAgree.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(labelTextThatUserAgree, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1000;
        jPanel1.add(filler1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 16, 16, 16);
        add(jPanel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        // A weighty of 1000 lets this filler take the spare vertical space in the main grid.
        gridBagConstraints.weighty = 1000;
        add(filler2, gridBagConstraints);

        jPanel2.setLayout(new BorderLayout());

        // Message text is drawn in a light red, set here on the message label before any message
        // is shown.
        labelMessage.setForeground(new Color(255, 102, 102));
        labelMessage.setText("Error");
        jPanel2.add(labelMessage, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(12, 16, 12, 0);
        add(jPanel2, gridBagConstraints);
    }

    @Override
    protected void updateButtons() {
        buttonManager.reset();
        buttonManager.primaryButton.configure(ActivationPanelButton.Content.REGISTER, activateJRebelButtonListener);
        buttonManager.primaryButton.setEnabled(validateFields());
        log.info("JRebelTrialActivationPanel updateButtons: {}", buttonManager.primaryButton.getText(), buttonManager.primaryButton.isEnabled());
    }

    /**
     * The submitted values are trimmed, but verifiers check the untrimmed field text. The GUID
     * comes from the licensing implementation at press time. The in-progress message is shown
     * before the controller is called, with this panel passed along.
     */
    private void buttonStartTrialActionPerformed(java.awt.event.ActionEvent evt) {
        final TrialRegistrationFormData formData = new TrialRegistrationFormData(
                textFieldFirstName.getText().trim(),
                textFieldLastName.getText().trim(),
                textFieldEmail.getText().trim(),
                textFieldPhone.getText().trim(),
                textFieldCompany.getText().trim(),
                new JRebelLicensingImpl().getGuid()
        );
        log.debug("JRebelTrialActivationPanel onButtonStartTrial_async with data: " + formData.toString());
        showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
        controller.onButtonStartTrial_async(this, formData);
    }

    private void checkBoxAgreedActionPerformed(java.awt.event.ActionEvent evt) {
        log.debug("JRebelTrialActivationPanel checkBoxAgreedActionPerformed: {}", evt, checkBoxAgreed.isSelected());
        updateButtons();
    }

    /**
     * The && chain stops at the first failing field, so only that field is logged. For example, if
     * the email is invalid, phone and company are not checked and the checkbox is not read. The
     * checkbox is checked last, so a valid form with the box unticked still returns false.
     */
    private boolean validateFields() {
        return validateField(textFieldFirstName) &&
                validateField(textFieldLastName) &&
                validateField(textFieldEmail) &&
                validateField(textFieldPhone) &&
                validateField(textFieldCompany) &&
                checkBoxAgreed.isSelected();
    }

    /**
     * Runs the field's own verifier. It logs the component name and current text on failure so a
     * disabled Register button can be traced to a field.
     */
    private static boolean validateField(JTextField textFieldLastName) {
        if (textFieldLastName.getInputVerifier().verify(textFieldLastName)) {
            return true;
        } else {
            log.debug("JRebelTrialActivationPanel validateField failed for {} with '{}'", textFieldLastName.getName(), textFieldLastName.getText());
            return false;
        }
    }

    @Override
    public void setFormEnabled(boolean state) {
        textFieldFirstName.setEnabled(state);
        textFieldLastName.setEnabled(state);
        textFieldEmail.setEnabled(state);
        textFieldPhone.setEnabled(state);
        textFieldCompany.setEnabled(state);
        buttonManager.primaryButton.setEnabled(state && validateFields());
    }
}
