/*
 * Builds and rebuilds the tabs of the activation dialog from the current LicensingStatus and
 * TrialInfo. Tabs are found again by their labels. addTab creates a panel only when
 * forcedSinglePage allows that page, so the dialog can be limited to one page. The constructor
 * builds the tabs and notifies the selected panel, and afterwards every tab change calls
 * onPanelDisplayed on the newly selected panel. onLoadLicensingStatus rebuilds from the new state,
 * and setActivationLicenseStatus shows an activation result. Both pass the new status to the
 * license tracker first, then do the Swing work through SwingUtils.safeSwingOperation.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.function.Supplier;

import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class TabsController {

  /**
   * Page ids are compared with forcedSinglePage in addTab. A null id marks a tab that is always
   * shown.
   */
  public enum Page {
    teamEval,
    individualTrial,
  }

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TabsController.class);

  /**
   * The labels also serve as keys for indexOfTab in the switch methods.
   */
  private static final String HAVE_LICENSE_LABEL = "Team evaluation or commercial license";
  private static final String TRY_JREBEL_LABEL = "Free trial";

  private final JTabbedPane tabbedPanel;

  /**
   * Written by the public setters and read inside the Swing runnables; volatile makes each write
   * visible to the thread that runs them.
   */
  private volatile LicensingStatus licensingStatus;

  private final LicenseChangeTracker licenseTracker;
  private final ActivationPanelButtonManager buttonManager;
  private final JRebelActivationDialog.Controller dialogController;


  private final TrialInfo trialInfo;
  /**
   * Null shows both pages. Otherwise only this page and any tabs with a null id are added.
   */
  private final TabsController.Page forcedSinglePage;

  public TabsController(
      @NotNull JTabbedPane tabbedPanel,
      @NotNull ActivationPanelButtonManager buttonManager,
      @NotNull JRebelActivationDialog.Controller dialogController,
      @NotNull LicensingStatus lastLicensingStatus,
      TrialInfo trialInfo,
      Page forcedSinglePage
  ) {
    this.tabbedPanel = tabbedPanel;
    this.buttonManager = buttonManager;
    this.dialogController = dialogController;

    this.licensingStatus = lastLicensingStatus;
    this.trialInfo = trialInfo;

    // The tracker keeps the initial status, and each later status is compared against it.
    this.licenseTracker = new LicenseChangeTracker(this.licensingStatus);
    this.forcedSinglePage = forcedSinglePage;
    
    // Tabs are built before the change listener is attached, so the first panel is notified once,
    // by the explicit onPanelChanged call.
    createPanelsFromState();
    onPanelChanged();


    tabbedPanel.addChangeListener(e -> {
      onPanelChanged();
    });
  }

  private void createPanelsFromState() {
    tabbedPanel.removeAll();
    // && binds tighter than ||, so there are two tabs when the status is neither expired nor
    // valid, or when it is an evaluation. A valid or expired non-evaluation license gets only the
    // license tab.
    if (
        !licensingStatus.isExpired() && !licensingStatus.isValid() ||
        licensingStatus.isEvaluation()
    ) {
      // A valid evaluation shows its confirmation panel on the trial tab.
      if (licensingStatus.isValid() && licensingStatus.isEvaluation()) {
        addTab(
            Page.teamEval,
            HAVE_LICENSE_LABEL,
            () -> new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager)
        );
        addTab(
            Page.individualTrial,
            TRY_JREBEL_LABEL,
            () -> new JRebelLicenseConfirmationPanel(
                dialogController,
                licensingStatus,
                buttonManager,
                getLicenseTracker(),
                e -> switchToTeamEvalPanel()
            )
        );
      }
      else if (licensingStatus.isActivationPending()) {
        addTab(
            Page.teamEval,
            HAVE_LICENSE_LABEL,
            () -> new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager)
        );
        addTab(
            Page.individualTrial,
            TRY_JREBEL_LABEL,
            () -> new JRebelLicenseConfirmationPanel(
                dialogController,
                licensingStatus,
                buttonManager,
                getLicenseTracker(),
                e -> switchToTeamEvalPanel()
            )
        );
      }
      else if (trialInfo.hasTrialFootPrint() && trialInfo.isTrialExpired()) {
        addTab(
            Page.teamEval,
            HAVE_LICENSE_LABEL,
            () -> new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager)
        );

        addTab(
            Page.individualTrial,
            TRY_JREBEL_LABEL,
            () -> new JRebelLicenseConfirmationPanel(
                dialogController,
                new LicensingStatus(null, "Trial License expired."),
                buttonManager,
                getLicenseTracker(),
                e -> switchToTeamEvalPanel()
            )
        );
      }
      else {
        addTab(
            Page.teamEval,
            HAVE_LICENSE_LABEL,
            () -> new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager)
        );
        addTab(
            Page.individualTrial,
            TRY_JREBEL_LABEL,
            () -> createTrialActivationPanel()
        );
      }
    }
    else {
      // A null id keeps this tab even when forcedSinglePage is set.
      addTab(
          null,
          HAVE_LICENSE_LABEL,
          () -> new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager)
      );
    }

    // At least one tab exists here, because every branch adds either a null-id tab or both pages.
    setSelectedTabForIndex(0);
  }

  /**
   * The supplier runs only when the tab is kept, so filtered panels are never constructed. For
   * example, with forcedSinglePage individualTrial, the teamEval supplier is skipped.
   */
  private void addTab(Page pageId, String label, Supplier<AbstractActivationPanel> panelSupplier) {
    if (
        pageId == null
        || forcedSinglePage == null
        || pageId == forcedSinglePage
    ) {
      tabbedPanel.addTab(label, panelSupplier.get());
    }
  }
  
  private AbstractActivationPanel createTrialActivationPanel() {
    // Reads the availability captured in TrialInfo when it was created; it is not queried again
    // here.
    if (trialInfo.isTrialRegistrationAPIAvailable()) {
      return new JRebelTrialOnlineActivationPanel(
          dialogController,
          buttonManager
      );
    }

    log.warn("Trial registration API not available, falling back to offline trial activation panel.");
    return new JRebelTrialOfflineActivationPanel(
        dialogController,
        buttonManager
    );
  }

  private void setSelectedTabForIndex(int selected) {
    // Clamps the index to the existing tabs. A label missing after filtering makes indexOfTab
    // return -1: with one tab, max(0, min(0, -1)) = 0. The tab is re-enabled because disableTab
    // may have turned it off.
    selected = Math.max(0, Math.min(tabbedPanel.getTabCount() - 1, selected));
    tabbedPanel.setEnabledAt(selected, true);
    tabbedPanel.setSelectedIndex(selected);
    tabbedPanel.repaint();
  }

  public void switchToTeamEvalPanel() {
    setSelectedTabForIndex(tabbedPanel.indexOfTab(HAVE_LICENSE_LABEL));
    onPanelChanged();
  }

  public void switchToIndividualTrialPanel() {
    setSelectedTabForIndex(tabbedPanel.indexOfTab(TRY_JREBEL_LABEL));
    onPanelChanged();
  }

  private AbstractActivationPanel currentActivationPanel() {
    // Every tab comes from an AbstractActivationPanel supplier, so the cast holds. The result is
    // null when no tab is selected.
    return (AbstractActivationPanel) tabbedPanel.getSelectedComponent();
  }

  private void onPanelChanged() {
    AbstractActivationPanel panel = currentActivationPanel();

    // No tab may be selected
    if (panel == null) {
      return;
    }
    panel.onPanelDisplayed();
  }

  /**
   * Show a {@link ActivationPanelMessage} in current panel.
   */
  public void showMessage(ActivationPanelMessage message) {
    SwingUtils.safeSwingOperation(() -> currentActivationPanel().showMessage(message));
  }

  public void onLoadLicensingStatus(LicensingStatus newLicensingStatus) {
    // The tracker sees the new status before the field is replaced.
    licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);
    this.licensingStatus = newLicensingStatus;
    SwingUtils.safeSwingOperation(() -> {
      createPanelsFromState();
      onPanelChanged();
    });
  }

  public void setActivationLicenseStatus(LicensingStatus newLicensingStatus) {
    licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);
    this.licensingStatus = newLicensingStatus;
    SwingUtils.safeSwingOperation(this::showActivationResult);
  }

  private void showActivationResult() {
    AbstractActivationPanel currentPanel = currentActivationPanel();

    log.info("showActivationResult {}", licensingStatus);
    // Errors are shown unless activation is still pending; pending statuses take the update path
    // below.
    if (licensingStatus.hasError() && !licensingStatus.isActivationPending()) {
      String errorMessage = licensingStatus.errorMessage.getText();
      // This error text rebuilds both tabs with a confirmation panel on the trial tab, then
      // selects index 1. When forcedSinglePage leaves only one tab, the clamp selects index 0
      // instead.
      if (errorMessage.contains("\"status\":-4")) {
        tabbedPanel.removeAll();

        addTab(
            Page.teamEval,
            HAVE_LICENSE_LABEL,
            () -> new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager)
        );

        addTab(
            Page.individualTrial,
            TRY_JREBEL_LABEL,
            () -> new JRebelLicenseConfirmationPanel(
                dialogController,
                licensingStatus,
                buttonManager,
                getLicenseTracker(),
                e -> switchToTeamEvalPanel()
            )
        );

        if (!(currentActivationPanel() instanceof JRebelLicenseConfirmationPanel)) {
          currentActivationPanel().clearMessage();
        }

        setSelectedTabForIndex(1);
      }
      else {
        // Any other error is shown in the panel that was current, and the tabs stay as they are.
        ActivationPanelMessage message = new ActivationPanelMessage(licensingStatus);
        currentPanel.showMessage(message);
      }
    }
    else {
      log.info("updating panel");
      currentPanel.clearMessage();

      boolean isTrial = licensingStatus.isEvaluation();
      boolean isPending = licensingStatus.isActivationPending();

      log.trace("TabsController.showConfirmationPanel()");
      // Captured before removeAll, which discards the selection.
      final int currentTabIndex = tabbedPanel.getSelectedIndex();
      tabbedPanel.removeAll();

      if (isTrial) {
        addTab(
            Page.teamEval,
            HAVE_LICENSE_LABEL,
            () -> new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager)
        );

        addTab(
            Page.individualTrial,
            TRY_JREBEL_LABEL,
            () -> new JRebelLicenseConfirmationPanel(
                dialogController,
                licensingStatus,
                buttonManager,
                getLicenseTracker(),
                e -> {}
            )
        );

        setSelectedTabForIndex(1);
      }
      else if(isPending) {
        // Both pages get confirmation panels, and addTab keeps only the forced one. This branch
        // makes no selection call of its own.
        if (forcedSinglePage != null) {
          addTab(
              Page.teamEval,
               HAVE_LICENSE_LABEL,
              () -> new JRebelLicenseConfirmationPanel(
                  dialogController,
                  licensingStatus,
                  buttonManager,
                  getLicenseTracker(),
                  (e) -> switchToTeamEvalPanel()
              )
          );

          addTab(
              Page.individualTrial,
              TRY_JREBEL_LABEL,
              () -> new JRebelLicenseConfirmationPanel(
                  dialogController,
                  licensingStatus,
                  buttonManager,
                  getLicenseTracker(),
                  (e) -> switchToIndividualTrialPanel()
              )
          );
        }
        else {
          // Keeps the user on the tab they were using. From index 0, the license tab shows the
          // confirmation and the trial tab is disabled. From index 1, disableTab(1) is followed by
          // setSelectedTabForIndex(1), which enables it again.
          if (currentTabIndex == 0) {
            addTab(
                Page.teamEval,
                HAVE_LICENSE_LABEL,
                () -> new JRebelLicenseConfirmationPanel(
                    dialogController,
                    licensingStatus,
                    buttonManager,
                    getLicenseTracker(),
                    (e) -> switchToTeamEvalPanel()
                )
            );

            addTab(
                Page.individualTrial,
                TRY_JREBEL_LABEL,
                () -> createTrialActivationPanel()
            );

            disableTab(1);
          }
          else if (currentTabIndex == 1) {
            addTab(
                Page.teamEval,
                HAVE_LICENSE_LABEL,
                () -> new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager)
            );

            addTab(
                Page.individualTrial,
                TRY_JREBEL_LABEL,
                () -> new JRebelLicenseConfirmationPanel(
                    dialogController,
                    licensingStatus,
                    buttonManager,
                    getLicenseTracker(),
                    (e) -> switchToIndividualTrialPanel()
                )
            );

            disableTab(currentTabIndex);
          }
          else {
            // Any other index, such as -1 when nothing was selected, adds no tabs.
            log.debug("Invalid index. Only 0 and 1 are supported.");
          }

          setSelectedTabForIndex(currentTabIndex);
        }
      }
      else {
        // A valid non-trial license shows its confirmation on the license tab, with the trial tab
        // disabled and the license tab selected.
        addTab(
            Page.teamEval,
            HAVE_LICENSE_LABEL,
            () -> new JRebelLicenseConfirmationPanel(
                dialogController,
                licensingStatus,
                buttonManager,
                getLicenseTracker(),
                (e) -> switchToTeamEvalPanel()
            )
        );

        addTab(
            Page.individualTrial,
            TRY_JREBEL_LABEL,
            () -> createTrialActivationPanel()
        );

        disableTab(1);
        setSelectedTabForIndex(0);
      }

      // Notifies the panel that is now selected after the rebuild.
      onPanelChanged();
    }
  }

  private void disableTab(int tabIndex) {
    // Out-of-range indexes are ignored. For example, when forcedSinglePage leaves only one tab,
    // disableTab(1) does nothing.
    if (tabIndex >= 0 && tabIndex < tabbedPanel.getTabCount()) {
      tabbedPanel.setEnabledAt(tabIndex, false);
    }
  }

  public LicenseChangeTracker getLicenseTracker() {
    return licenseTracker;
  }
}
