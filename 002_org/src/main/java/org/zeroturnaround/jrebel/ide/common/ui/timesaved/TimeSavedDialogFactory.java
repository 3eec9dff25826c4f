package org.zeroturnaround.jrebel.ide.common.ui.timesaved;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.common.options.TurnaroundTimeSliderOption;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Creates UI components for Panels that include the Time Saved UI elements.
 */
public abstract class TimeSavedDialogFactory {

	/**
	 * Both fields are set by createCenterPanel. okAction and the slider callback depend on it
	 * having run first.
	 */
	private JLabel savedTimeLabel;
	private TimeSavedSlider timeSavedSlider;

	/**
	 * The top-level component that "should" be used by all implementations of
	 * this abstract class.
	 */
	public JComponent createCenterPanel() {
		return createCenterPanel(10, 30);
	}

	/**
	 * The top-level component that "should" be used by all implementations of
	 * this abstract class.
	 */
	public JComponent createCenterPanel(int verticalPadding, int bottomPadding) {
		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		panel.setBorder(BorderFactory.createEmptyBorder(verticalPadding, 0, verticalPadding, 10));

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.weightx = 0.0;

		String message;
		JLabel label;

		message = HtmlUtils.html("<b>How long does your build + redeploy take without JRebel?</b>");
		label = new JLabel(message);
		c.gridy = 0;
		c.insets = createInsets(verticalPadding, 10, 0, 0);
		panel.add(label, c);

		timeSavedSlider = new TimeSavedSlider(seconds -> updateSavedTimeLabel(seconds));

		// keep the slider at least 500 pixels wide
		Dimension preferredSize = timeSavedSlider.getPreferredSize();
		Dimension updatedPreferredSize = createDimension(Math.max(500, preferredSize.width), preferredSize.height);
		timeSavedSlider.setPreferredSize(updatedPreferredSize);

		c.gridy = 1;
		// The large weight gives the slider nearly all extra horizontal space.
		c.weightx = 1000.0;
		c.insets = createInsets(20 + verticalPadding, 0, 0, 0);
		panel.add(timeSavedSlider, c);

		savedTimeLabel = new JLabel("");
		c.gridy = 2;
		c.weightx = 0.0;
		c.insets = createInsets(10 + verticalPadding, 10, bottomPadding, 0);
		panel.add(savedTimeLabel, c);

		Integer seconds = (Integer) JRebelConfiguration.getDefault()
				.avgRedeployTime()
				.getValue();
		// Set only after savedTimeLabel exists, because the slider callback writes to that label.
		timeSavedSlider.setSeconds(seconds);
		return panel;
	}

	private void updateSavedTimeLabel(int seconds) {
		String message = String.format("Build and redeploy time %s.",
				HtmlUtils.fat(TurnaroundTimeSliderOption.asText(seconds)));
		savedTimeLabel.setText(HtmlUtils.html(message));
	}

	/**
	 * Forces implementations to provide the insets.
	 */
	public abstract Insets createInsets(int top, int left, int bottom, int right);

	/**
	 * Forces the implementation to provide a dimension.
	 */
	public abstract Dimension createDimension(int minWidth, int height);

	/**
	 * Returns an action that stores the selected redeploy time.
	 */
	public Runnable okAction() {
		// Reads the slider when the action runs, not when it is created.
		return () -> {
			JRebelConfiguration.getDefault()
					.avgRedeployTime()
					.setValue(timeSavedSlider.getSeconds());
		};
	}

}
