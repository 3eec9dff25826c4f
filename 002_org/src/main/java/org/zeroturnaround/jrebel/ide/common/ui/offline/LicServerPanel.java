/*
 * Shows a panel where the user locks a license-server seat for offline use, releases it, renews
 * it, and switches auto-renewal on or off. The constructor builds the controls and lays them out
 * with a GroupLayout. It then fills the duration spinner from configuration, draws the current
 * licensing status once and subscribes to later status changes. Each change goes through refresh,
 * which sets offlineMode and the button text. The button and the Update link call
 * changeOfflineState, which makes the go-online or go-offline licensing call. Call dispose when
 * the panel is discarded so the watcher drops the listener.
 */
package org.zeroturnaround.jrebel.ide.common.ui.offline;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerListModel;

import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ThemeSupport;
import org.zeroturnaround.jrebel.ide.common.utils.AutoRenewOfflineSeatScheduler;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class LicServerPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicServerPanel.class);

	/**
	 * Index 0 holds the gray for the light theme and index 1 the gray for the dark theme, as
	 * chosen by getColorModeIndex.
	 */
	private static final Color[] COLOR_GRAY_TEXT = {new Color(0x6C707E), new Color(0x6F737A)};

	public static final int MINIMUM = 1;
	public static final int MAXIMUM = 15;

	private static final String MESSAGE_GO_ONLINE = "Work online";
	private static final String MESSAGE_GO_OFFLINE = "Work offline";

	/**
	 * Kept in a field so that the same listener object is both registered and removed; a fresh
	 * method reference in dispose need not equal the registered one.
	 */
	private final Watcher.Listener licenseListener = this::refresh;

	private final WorkOfflineUIDelegate delegate;

	/**
	 * Mirrors the offline-lease flag of the last server-sourced status; the button's action reads
	 * it to decide between going online and going offline.
	 */
	private boolean offlineMode;

	private JSpinner spinnerOfflineSeatDuration;
	private JButton buttonWorkOnlineOffline;
	private JCheckBox autoRenewCheckbox;
	private JLabel offlineSeatExpiration;
	private JHyperLabel buttonRenewOfflineSeat;

	/**
	 * Spinner entry whose toString is the label shown, for example 1 gives "1 day" and 5 gives "5
	 * days"; days is what is sent and saved.
	 */
	private static class Value {
		private String text;
		private int days;

		Value(int days) {
			this.days = days;
			this.text = days + (days == 1 ? " day" : " days");
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public LicServerPanel(WorkOfflineUIDelegate delegate) {
		this.delegate = delegate;

		JLabel desc1 = new JLabel("The active offline seat is locked on the Rebel License Server and the product can be used");
		JLabel desc2 = new JLabel("without an active Rebel License Server connection.");
		JHyperLabel linkLabel = new JHyperLabel("Get more information", "https://manuals.jrebel.com/license-server/configuration/client-configuration.html#offline-seats");

		desc1.setForeground(getDescriptionColor());
		desc2.setForeground(getDescriptionColor());

		add(desc1);
		add(desc2);
		add(linkLabel);

		spinnerOfflineSeatDuration = new JSpinner();
		add(spinnerOfflineSeatDuration);

		buttonWorkOnlineOffline = new JButton(MESSAGE_GO_OFFLINE);
		add(buttonWorkOnlineOffline);

		buttonRenewOfflineSeat = new JHyperLabel("Update", s -> processRenewOfflineSeat());
		add(buttonRenewOfflineSeat);

		offlineSeatExpiration = new JLabel();
		offlineSeatExpiration.setForeground(getDescriptionColor());
		offlineSeatExpiration.setVisible(false);
		add(offlineSeatExpiration);

		autoRenewCheckbox = new JCheckBox("Auto-renew offline seat");
		add(autoRenewCheckbox);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);

		layout.setHorizontalGroup(
			layout.createParallelGroup()
			.addComponent(desc1)
			.addGroup(layout.createSequentialGroup()
				.addComponent(desc2)
				.addGap(8)
				.addComponent(linkLabel)
			)
			.addGroup(layout.createSequentialGroup()
				.addComponent(spinnerOfflineSeatDuration)
				.addComponent(buttonWorkOnlineOffline)
				.addComponent(buttonRenewOfflineSeat)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			)
			.addComponent(offlineSeatExpiration)
			.addComponent(autoRenewCheckbox)
		);

		layout.setVerticalGroup(
			layout.createSequentialGroup()
			.addGap(getVerticalIndent())
			.addComponent(desc1)
			.addGroup(layout.createParallelGroup()
					.addComponent(desc2)
					.addComponent(linkLabel))
			.addGap(8)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
					.addComponent(spinnerOfflineSeatDuration, -2, -1, -2)
					.addComponent(buttonWorkOnlineOffline)
					.addComponent(buttonRenewOfflineSeat))
			.addComponent(offlineSeatExpiration)
			.addGap(8)
			.addComponent(autoRenewCheckbox)
		);

		// Reserves layout space for the Update link even while it is hidden, so the row does not
		// shift when offline mode toggles it.
		layout.setHonorsVisibility(buttonRenewOfflineSeat, false);

		initSpinnerModel();

		// offlineMode is read at click time: if a seat is currently held offline it is released,
		// otherwise one is requested for the spinner's duration.
		buttonWorkOnlineOffline.addActionListener(e -> changeOfflineState(offlineMode));
		autoRenewCheckbox.addActionListener(this::autoRenewCheckboxActionPerformed);
		autoRenewCheckbox.setSelected(AutoRenewOfflineSeatScheduler.isLSAutorenewOffline());

		// Draws the last known status immediately instead of waiting for the next change event.
		refresh(Watcher.getInstance().getLastLicensingStatus());

		Watcher.getInstance().listenForLicenseChange(licenseListener);
	}

	/**
	 * Until this runs, the watcher keeps the listener and, through it, this panel.
	 */
	public void dispose() {
		Watcher.getInstance().removeLicenseChangeListener(licenseListener);
	}

	/**
	 * The delegate is told about every status, but the controls change only for a valid license
	 * that comes from the server; for any other status they keep their previous state.
	 */
	private void refresh(LicensingStatus status) {
		SwingUtils.safeSwingOperation(() -> {

			if (delegate != null) {
				delegate.licensingStatusChanged(status);
			}

			if (status.hasValidLicenseType() && status.license.getLicenseSource() == LicenseSource.SERVER) {
				offlineMode = status.license.isOfflineLease();
				if (offlineMode) {
					buttonWorkOnlineOffline.setText(MESSAGE_GO_ONLINE);

					Calendar simpleValidTo = status.license.getValidUntil();
					// A missing date or one at Long.MIN_VALUE or Long.MAX_VALUE is not shown; the
					// expiry line is hidden instead.
					if (isValidExpirationCalendar(simpleValidTo)) {
						String expiryDate =
								LicenseUtils.getExpiryDateDisplayStringForOfflineLease(simpleValidTo.getTime());
						offlineSeatExpiration.setText("Offline seat expires at " + expiryDate);
						offlineSeatExpiration.setVisible(true);
					} else {
						offlineSeatExpiration.setVisible(false);
					}
				} else {
					buttonWorkOnlineOffline.setText(MESSAGE_GO_OFFLINE);
					offlineSeatExpiration.setVisible(false);
				}

				// The Update link and the auto-renew checkbox are only usable while an offline
				// seat is held.
				buttonRenewOfflineSeat.setVisible(offlineMode);
				autoRenewCheckbox.setEnabled(offlineMode);
			}
		});
	}

	private static boolean isValidExpirationCalendar(Calendar validTo) {
		return validTo != null && validTo.getTimeInMillis() != Long.MIN_VALUE
				&& validTo.getTimeInMillis() != Long.MAX_VALUE;
	}

	private void autoRenewCheckboxActionPerformed(ActionEvent evt) {
		AutoRenewOfflineSeatScheduler.setLSAutorenewOffline(autoRenewCheckbox.isSelected());
	}

	protected Color getDescriptionColor() {
		return COLOR_GRAY_TEXT[getColorModeIndex()];
	}

	private int getColorModeIndex() {
		return ThemeSupport.getInstance().isLightMode() ? 0 : 1;
	}

	/**
	 * Renewing is another go-offline request with the duration currently chosen in the spinner,
	 * passing false so the offline branch runs even while offlineMode is true.
	 */
	private void processRenewOfflineSeat() {
		changeOfflineState(false);
	}

	/**
	 * Failures are logged and shown in a dialog rather than thrown back to the Swing event
	 * handler.
	 */
	private void changeOfflineState(boolean currentlyOffline) {
		try {
			if (currentlyOffline) {
				Watcher.getInstance().getLicensing().goOnline();
			} else {
				Watcher.getInstance().getLicensing().goOffline(getAndSaveOfflineSeatDuration());
			}
		} catch (Exception ex) {
			log.error("Exception during 'go " + (currentlyOffline ? "online" : "offline") + "' action", ex);
			showErrorDialog("Error", ex);
		}
	}

	private void showErrorDialog(final String title, final Exception ex) {
		SwingUtils.safeSwingOperation(() -> JOptionPane.showMessageDialog(
			LicServerPanel.this,
			SwingUtils.decodeStringToStringOrJLabel(extractMessage(ex)),
			title,
			JOptionPane.ERROR_MESSAGE)
		);
	}

	/**
	 * Walks the cause chain until it finds an activation exception with a non-empty fault string.
	 * For example, a wrapper whose cause carries fault "X" yields "X". If the chain ends without
	 * one, the text names the innermost exception's class.
	 */
	private String extractMessage(Throwable ex) {
		String text = null;
		if (ex instanceof Licensing.ActivationException) {
			text = ((Licensing.ActivationException) ex).getFaultString();
		}
		if (text == null || text.isEmpty()) {
			if (ex.getCause() == null) {
				text = "Unexpected error: " + ex.getClass().getName();
			} else {
				text = extractMessage(ex.getCause());
			}
		}
		return text;
	}

	/**
	 * The chosen duration is saved before the licensing call runs, since this is evaluated as its
	 * argument, so it is kept even if going offline then fails.
	 */
	private int getAndSaveOfflineSeatDuration() {
		int days = ((Value)spinnerOfflineSeatDuration.getModel().getValue()).days;

		JRebelConfiguration config = JRebelConfiguration.getDefault();
		config.offlineLeaseDuration().setValue(days);
		config.save();

		return days;
	}

	private void initSpinnerModel() {
		int spinValue = getDefaultOfflineLeaseDurationValue();
		// Builds entries for 1 to 15 days, keyed by days in insertion order. The merge function
		// never runs because every key is distinct.
		LinkedHashMap<Integer, Value> spinnerValues = IntStream.rangeClosed(MINIMUM, MAXIMUM)
				.mapToObj(Value::new)
				.collect(Collectors.toMap(v -> v.days, v -> v, (v1, v2) -> v1, LinkedHashMap::new));
		SpinnerListModel model = new SpinnerListModel(new ArrayList<>(spinnerValues.values()));
		spinnerOfflineSeatDuration.setModel(model);
		// The stored duration is clamped beforehand, so the lookup always finds an entry.
		spinnerOfflineSeatDuration.setValue(spinnerValues.get(spinValue));
	}

	private int getDefaultOfflineLeaseDurationValue() {
		int spinValue = (Integer)JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
		// Clamps the stored value into the spinner's range, for example 30 becomes 15 and 0
		// becomes 1.
		return Math.min(Math.max(spinValue, MINIMUM), MAXIMUM);
	}

	protected int getVerticalIndent() {
		return 8;
	}

	/**
	 * Walks the whole component tree breadth-first and swaps only labels whose color exactly
	 * matches the other theme's gray, so labels with any other color are left alone.
	 */
	protected void changeThemeColors() {
		LinkedList<Component> allComponents = new LinkedList<>();
		allComponents.addAll(Arrays.asList(getComponents()));
		int colorIndex = getColorModeIndex();
		// XOR with 1 flips the index, giving 1 for 0 and 0 for 1.
		int oppositeIndex = colorIndex ^ 1;
		while (!allComponents.isEmpty()) {
			Component comp = allComponents.pop();
			if (comp instanceof Container) {
				allComponents.addAll(Arrays.asList(((Container) comp).getComponents()));
			}
			if (comp instanceof JLabel) {
				JLabel label = (JLabel) comp;
				if (label.getForeground().equals(COLOR_GRAY_TEXT[oppositeIndex])) {
					label.setForeground(COLOR_GRAY_TEXT[colorIndex]);
				}
			}
		}
	}
}
