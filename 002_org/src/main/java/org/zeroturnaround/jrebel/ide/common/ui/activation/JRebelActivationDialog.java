/*
 * Modal dialog that holds a tabbed pane above a right-aligned row of three shared buttons. All tab
 * and button behaviour is handed to a TabsController. The constructor reads the last licensing
 * status from the Watcher singleton and passes it, the caller's Controller, the button manager and
 * trial info to TabsController. If that status is still loading, a one-time listener later
 * delivers the real status to the controller, and setLicensingStatus lets callers push a newer
 * status at any time. ESC only hides the window, while the window close button disposes it.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.JRAbstractDialog;

public class JRebelActivationDialog extends JRAbstractDialog {

    private static final String TITLE_LABEL = "Activate JRebel";
    private static final long serialVersionUID = 8540167344407453921L;
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelActivationDialog.class);

    private final TabsController tabsController;
    protected JTabbedPane tabbedPanel;

    /**
     * Callbacks that the panels use to act on the dialog and to set up the shared buttons. The
     * defaults give a plain Buy a license action and a plain Close action, and leave the support
     * and resend-email buttons untouched unless an implementer overrides them.
     */
    public interface Controller
            extends JRebelTrialOnlineActivationPanel.Controller, JRebelTrialOfflineActivationPanel.Controller, JRebelLicenseActivationPanel.Controller {

        void onCloseClick();

        void configureCloseButtonForValidLicense(ActivationPanelButton closeButton, LicenseChangeTracker licenseChangeTracker);

        default void configureBuyLicenseButton(ActivationPanelButton button, Runnable runnable) {
            button.configure(ActivationPanelButton.Content.BUY_A_LICENSE, e -> runnable.run());
        }

        default void configureSupportButton(ActivationPanelButton button) {
        }

        default void configureResendEmailButton(ActivationPanelButton button) {
        }

        default void configureCloseButton(ActivationPanelButton closeButton, Runnable runnable) {
            closeButton.configure(ActivationPanelButton.Content.CLOSE, e -> runnable.run());
        }

    }

    /**
     * initComponents must run first, because it creates tabbedPanel, which TabsController and the
     * border setup below both use.
     */
    public JRebelActivationDialog(Frame parent, @NotNull Controller controller) {
        super(parent);

        initComponents();
        setResizable(false);

        ActivationPanelButtonManager buttonManager = new ActivationPanelButtonManager();
        LicensingStatus licenseStatus = Watcher.getInstance().getLastLicensingStatus();
        tabsController = new TabsController(tabbedPanel, buttonManager, controller, licenseStatus, LiveTrialInfo.createTrialInfo(), null);

        tabbedPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        add(tabbedPanel);
        setTitle(TITLE_LABEL);

        add(createButtonPanel(buttonManager), BorderLayout.SOUTH);
        // Checked after tabsController exists, so the method reference points to a live
        // controller. The listener is registered only in the loading case and fires once.
        if (licenseStatus.isLoading()) {
            Watcher.getInstance().listenForRealLicenseStatusOnce(tabsController::onLoadLicensingStatus);
        }
    }

    /**
     * Packs and centres the dialog on screen before showing it. Because the dialog is
     * application-modal, setVisible(true) blocks the caller until the dialog is hidden or
     * disposed.
     */
    public void showDialog() {
        pack();
        setLocationRelativeTo(null);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
            }
        });
        setVisible(true);
    }

    public void setLicensingStatus(LicensingStatus licensingStatus) {
        tabsController.setActivationLicenseStatus(licensingStatus);
    }

    /**
     * Buttons are added in secondary, close, primary order; with the right-aligned FlowLayout, the
     * primary button ends up rightmost.
     */
    private static JPanel createButtonPanel(ActivationPanelButtonManager buttonManager) {
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.RIGHT);
        JPanel buttonPanel = new JPanel(layout);
        buttonPanel.add(buttonManager.secondaryButton);
        buttonPanel.add(buttonManager.closeButton);
        buttonPanel.add(buttonManager.primaryButton);

        return buttonPanel;
    }

    /**
     * Only hides the dialog; unlike the window close button, ESC does not dispose it.
     */
    @Override
    public void onESCKeyPressing(ActionEvent e) {
        setVisible(false);
    }

    private void initComponents() {
        tabbedPanel = new JTabbedPane();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(false);
        getContentPane().add(tabbedPanel, BorderLayout.CENTER);
        pack();
    }
}
