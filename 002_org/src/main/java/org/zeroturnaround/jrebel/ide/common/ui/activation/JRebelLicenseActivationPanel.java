package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * The "team evaluation or commercial license" tab: activates with a license server URL (or an
 * activation code) or with a license file. The IDE's controller performs the activation and hands
 * the outcome back through {@link JRebelActivationDialog#setLicensingStatus}.
 */
public class JRebelLicenseActivationPanel extends AbstractActivationPanel {
  private static final long serialVersionUID = 1L;

  public interface Controller {
    void onButtonActivateLicense_async(JRebelLicenseActivationPanel panel, String licenseUrlOrCode);

    void onButtonActivateLicenseFile_async(JRebelLicenseActivationPanel panel, File licenseFile);
  }

  private final Controller controller;

  final JRadioButton radioLicenseServer = new JRadioButton("Team URL (license server) or activation code:", true);
  final JTextField textFieldLicenseServer = new JTextField(32);
  final JRadioButton radioLicenseFile = new JRadioButton("License file:");
  final JTextField textFieldLicenseFile = new JTextField(26);
  private final JButton buttonBrowse = new JButton("Browse...");
  private final JHtmlLabel labelMessage = new JHtmlLabel();

  public JRebelLicenseActivationPanel(@NotNull Controller controller, @NotNull LicensingStatus licensingStatus,
      @NotNull ActivationPanelButtonManager buttonManager) {
    super(buttonManager);
    setName(getClass().getSimpleName());
    this.controller = controller;
    initComponents();
    textFieldLicenseServer.setName("jrebel.activation.license.server");
    textFieldLicenseFile.setName("jrebel.activation.license.file");
    labelMessage.setText("   ");
    // A status that already carries an error (an expired or refused license) is shown at once.
    if (licensingStatus.hasError() && !licensingStatus.isLoading()) {
      showMessage(new ActivationPanelMessage(licensingStatus));
    }
  }

  private void initComponents() {
    ButtonGroup group = new ButtonGroup();
    group.add(radioLicenseServer);
    group.add(radioLicenseFile);

    JPanel form = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(4, 4, 4, 4);
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 2;
    form.add(new JLabel(Messages.LBL_ACTIVATE_JREBEL_WITH_LICENSE), c);
    c.gridy++;
    form.add(radioLicenseServer, c);
    c.gridy++;
    c.fill = GridBagConstraints.HORIZONTAL;
    form.add(textFieldLicenseServer, c);
    c.gridy++;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.NONE;
    form.add(radioLicenseFile, c);
    c.gridy++;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    form.add(textFieldLicenseFile, c);
    c.gridx = 1;
    c.fill = GridBagConstraints.NONE;
    form.add(buttonBrowse, c);

    buttonBrowse.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser();
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        textFieldLicenseFile.setText(chooser.getSelectedFile().getAbsolutePath());
        radioLicenseFile.setSelected(true);
      }
    });
    // Typing into a field selects its option; any change re-checks the Activate button.
    DocumentListener update = new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { changed(e); }
      public void removeUpdate(DocumentEvent e) { changed(e); }
      public void changedUpdate(DocumentEvent e) { changed(e); }
    };
    textFieldLicenseServer.getDocument().addDocumentListener(update);
    textFieldLicenseFile.getDocument().addDocumentListener(update);
    radioLicenseServer.addActionListener(e -> updateButtons());
    radioLicenseFile.addActionListener(e -> updateButtons());

    setLayout(new BorderLayout());
    add(form, BorderLayout.NORTH);
    add(labelMessage, BorderLayout.SOUTH);
  }

  private void changed(DocumentEvent e) {
    if (e.getDocument() == textFieldLicenseFile.getDocument()) {
      radioLicenseFile.setSelected(true);
    } else {
      radioLicenseServer.setSelected(true);
    }
    updateButtons();
  }

  private boolean hasInput() {
    return !(radioLicenseFile.isSelected() ? textFieldLicenseFile : textFieldLicenseServer).getText().trim().isEmpty();
  }

  @Override
  protected JLabel getMessageLabel() {
    return labelMessage;
  }

  @Override
  protected void updateButtons() {
    buttonManager.reset();
    buttonManager.primaryButton.configure(ActivationPanelButton.Content.ACTIVATE_JREBEL, e -> activate());
    buttonManager.primaryButton.setEnabled(hasInput());
  }

  void activate() {
    showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
    if (radioLicenseFile.isSelected()) {
      controller.onButtonActivateLicenseFile_async(this, new File(textFieldLicenseFile.getText().trim()));
    } else {
      controller.onButtonActivateLicense_async(this, textFieldLicenseServer.getText().trim());
    }
  }

  @Override
  public void setFormEnabled(boolean state) {
    radioLicenseServer.setEnabled(state);
    radioLicenseFile.setEnabled(state);
    textFieldLicenseServer.setEnabled(state);
    textFieldLicenseFile.setEnabled(state);
    buttonBrowse.setEnabled(state);
    buttonManager.primaryButton.setEnabled(state && hasInput());
  }
}
