/*
 * Tracks whether the setup guide is open and stores one-time flags and step sources in shared
 * preferences, sending a metrics event for each guide lifecycle change and step completion.
 * openCount and scheduledToOpen live only in memory. Every event method except the two disabled
 * ones sends only while at least one guide is counted open. Each send runs on the shared
 * scheduler's executor, which reads the current step states from GuideModel and preferences and
 * hands them to SetupGuideMessageBuilder. A separate overall state is kept under
 * "ide.setup-guide.state", with rules on which states may replace which.
 */
package com.talnolio.jrebel.ide.common.guide.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessageBuilder.Action;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessageBuilder.GuideState;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessageBuilder.Source;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessageBuilder.State;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class SetupGuideMessenger {
	private static final Log log = Log.getInstance(SetupGuideMessenger.class);

	private static final String STEP_PROJECT_CONF_SOURCE_PREF = "ide.guide.step-project-conf-source";
	private static final String STEP_STARTUP_CONF_SOURCE_PREF = "ide.guide.step-startup-conf-source";
	private static final String STEP_ACTIVATION_DETECTED_PREF = "ide.guide.step-activation-detected";
	private static final String GUIDE_FIRST_SHOWN_PREF = "ide.guide.first-shown";
	private static final String GUIDE_FIRST_CLOSED_PREF = "ide.guide.first-closed";
	private static final String GUIDE_DISABLED_PREF = "ide.guide.disabled";
	private static final String GUIDE_DISABLED_UI_PREF = "ide.guide.disabled-ui";

	/**
	 * Counts open guides through incrementOpenCount and decrementOpenCount; any value above zero
	 * counts as open for sending events.
	 */
	private final AtomicInteger openCount = new AtomicInteger(0);
	/**
	 * Volatile so a flag set on one thread is seen by others; guideOpened clears it.
	 */
	private volatile boolean scheduledToOpen = false;

	/**
	 * Indicates the overall guide state, per all the open guides and other factors.
	 */
	public enum OverallState {
		/** The guide is not applicable. */
		NOT_APPLICABLE("not-applicable"),
		/** The guide has been shown. */
		SHOWN("shown"),
		/** The guide is completed. */
		COMPLETED("completed"),
		/** The guide is closed. */
		CLOSED("closed"),
		/** The guide is disabled through a configuration flag. */
		DISABLED_BY_FLAG("disabled-by-flag"),
		/** The guide is disabled from the UI. */
		DISABLED_FROM_UI("disabled-from-ui"),
		/** There are no Java projects to use the guide with. */
		NO_JAVA_PROJECTS("no-java-projects"),
		;

		final String metricsName;

		OverallState(String metricsName) {
			this.metricsName = metricsName;
		}

		/**
		 * Returns null for a null or unknown name, which setGuideState treats as no stored state.
		 */
		@Nullable
		private static OverallState from(@Nullable String name) {
			for (OverallState os : values()) {
				if (os.metricsName.equals(name)) {
					return os;
				}
			}
			return null;
		}

		/**
		 * States that a later call to setGuideState may replace.
		 */
		private boolean isOverrideable() {
			return this == SHOWN || this == CLOSED || this == NO_JAVA_PROJECTS;
		}

		/**
		 * States that can only be written when no state is stored yet.
		 */
		private boolean requiresNull() {
			return this == NOT_APPLICABLE || this == NO_JAVA_PROJECTS;
		}
	}


	public void setGuideState(OverallState newState) {
		Preferences prefs = getPrefs();

		OverallState current = OverallState.from(prefs.get("ide.setup-guide.state"));
		// A state is written when nothing is stored, or when the stored one is replaceable and the
		// new one needs no empty slot. For example, stored SHOWN plus new COMPLETED writes
		// COMPLETED. Stored SHOWN plus new NO_JAVA_PROJECTS writes nothing, and once COMPLETED is
		// stored nothing replaces it.
		if (current == null || (current.isOverrideable() && !newState.requiresNull())) {
			prefs.put("ide.setup-guide.state", newState.metricsName);
			log.debug("Set the overall state to {}", newState);
		}
	}


	public void incrementOpenCount() {
		openCount.incrementAndGet();
	}

	public void guideScheduledToOpen() {
		scheduledToOpen = true;
	}

	public boolean isGuideOpenedOrScheduled() {
		return openCount.get() > 0 || scheduledToOpen;
	}

	/*
	 * Unlike {@link #isGuideOpenedOrScheduled()} and others, this is not relative to active state of the guide,
	 * it is read from the configuration.
	 */
	public boolean isDisabledInConfiguration() {
		// Reads "rebel.setup-guide.hide" from RebelConf and treats it as false when unset.
		return RebelConf.getBooleanOrDefault("rebel.setup-guide.hide", false);
	}

	public boolean isDisabledFromUi() {
		return OverallState.from(getPrefs().get("ide.setup-guide.state")) == OverallState.DISABLED_FROM_UI;
	}

	public void guideOpened() {
		// Clearing the flag here leaves isGuideOpenedOrScheduled depending only on openCount once
		// a guide has actually opened.
		scheduledToOpen = false;
		Preferences prefs = getPrefs();
		boolean notSent = !prefs.getBoolean(GUIDE_FIRST_SHOWN_PREF, false);
		boolean hasValidLicense = Watcher.hasValidLicense();

		// Sends FIRST_SHOWN at most once per preference store, only while a guide is counted open
		// and the license is valid. The flag is written before the send, so repeated calls do not
		// send again.
		if (openCount.get() > 0 && notSent && hasValidLicense) {
			prefs.putBoolean(GUIDE_FIRST_SHOWN_PREF, true);
			sendEventIfOpened(Action.FIRST_SHOWN);
		} else {
			log.debug("Not sending first shown (open:{}, hasNotSent:{}, hasValidLicense:{})", new Object[]{openCount.get(), notSent, hasValidLicense});
		}
	}

	private void sendEventIfOpened(Action action) {
		if (openCount.get() > 0) {
			sendEventUnconditionally(action);
		} else {
			log.debug("Not sending event for action {} as no guides are open", action);
		}
	}

	private void sendEventUnconditionally(final Action action) {
		// The task runs later, so the GuideState it reads reflects preferences and GuideModel at
		// run time, not at the moment of the action.
		SharedScheduler.getExecutor().execute(() -> {
			GuideState state = getGuideState();
			log.debug("Will try to send event for action {} with state {}", action, state);
			IdeMetricsInstance.getInstance().sendMessage(new SetupGuideMessageBuilder(action, state));
		});
	}

	public void guideClosed() {
		Preferences prefs = getPrefs();
		// The flag is set even when no guide is open, so in that case FIRST_CLOSED is never sent.
		if (!prefs.getBoolean(GUIDE_FIRST_CLOSED_PREF, false)) {
			prefs.putBoolean(GUIDE_FIRST_CLOSED_PREF, true);
			sendEventIfOpened(Action.FIRST_CLOSED);
		}
	}

	public void guideDisabled() {
		Preferences prefs = getPrefs();
		// Without a valid license the flag stays false, so a later call can still send DISABLED.
		if (!prefs.getBoolean(GUIDE_DISABLED_PREF, false) && Watcher.hasValidLicense()) {
			prefs.putBoolean(GUIDE_DISABLED_PREF, true);
			sendEventUnconditionally(Action.DISABLED);
		}
	}

	public void guideDisabledUi() {
		Preferences prefs = getPrefs();
		if (!prefs.getBoolean(GUIDE_DISABLED_UI_PREF, false)) {
			prefs.putBoolean(GUIDE_DISABLED_UI_PREF, true);
			sendEventUnconditionally(Action.DISABLED_UI);
		}
	}

	public void decrementOpenCount() {
		openCount.decrementAndGet();
	}

	public void activationCompleted() {
		// Calling guideOpened first lets FIRST_SHOWN go out before this event and clears the
		// scheduled flag. The activation flag recorded next makes a later loss of the DONE step
		// report LICENSE_LOST instead of INCOMPLETE.
		guideOpened();
		getPrefs().putBoolean(STEP_ACTIVATION_DETECTED_PREF, true);
		sendEventIfOpened(Action.ACTIVATION_COMPLETED);
	}

	public void guideOpenedFromMenu() {
		guideOpened();
		sendEventIfOpened(Action.REOPENED);
	}

	public void activationLost() {
		sendEventIfOpened(Action.ACTIVATION_LOST);
	}

	public void projectConfMarkedComplete() {
		setProjectConfSource(Source.USER_MARKED);
		sendEventIfOpened(Action.PROJECT_CONF_MARKED_COMPLETE);
	}

	public void startupConfMarkedComplete() {
		setStartupConfSource(Source.USER_MARKED);
		sendEventIfOpened(Action.STARTUP_CONF_MARKED_COMPLETE);
	}

	public void reloadDetected() {
		Preferences prefs = getPrefs();
		// Only sources not yet recorded are set to RELOAD, so a USER_MARKED or DETECTED source
		// stays. Both writes are applied together in one prefs.run call.
		PreferencesTransaction tx = new PreferencesTransaction();
		PreferencesSnapshot snapshot = prefs.snapshot();

		if (!snapshot.containsKey(STEP_PROJECT_CONF_SOURCE_PREF)) {
			tx.put(STEP_PROJECT_CONF_SOURCE_PREF, Source.RELOAD.name());
		}

		if (!snapshot.containsKey(STEP_STARTUP_CONF_SOURCE_PREF)) {
			tx.put(STEP_STARTUP_CONF_SOURCE_PREF, Source.RELOAD.name());
		}

		prefs.run(tx);
		sendEventIfOpened(Action.RELOAD_DETECTED);
	}

	public void projectConfDetected() {
		setProjectConfSource(Source.DETECTED);
		sendEventIfOpened(Action.PROJECT_CONF_DETECTED);
	}

	public void startupConfDetected() {
		setStartupConfSource(Source.DETECTED);
		sendEventIfOpened(Action.STARTUP_CONF_DETECTED);
	}

	private GuideState getGuideState() {
		return new GuideState.Builder()
			.activationState(getActivationState())
			.projectConfState(getProjectConfState())
			.projectConfSource(getProjectConfSource())
			.startupConfState(getStartupConfState())
			.startupConfSource(getStartupConfSource())
			.reloadState(getReloadState())
			.build();
	}

	private Source getStartupConfSource() {
		if (GuideModel.getInstance().getStepState(GuideModel.Step.STARTUP_CONFIGURATION) == GuideModel.StepState.DONE) {
			// The pref stores a Source constant name, so valueOf maps it back. If the step is DONE
			// with no source recorded, the result is INCOMPLETE, which the message omits.
			return Source.valueOf(getPrefs().get(STEP_STARTUP_CONF_SOURCE_PREF, Source.INCOMPLETE.name()));
		} else {
			return Source.INCOMPLETE;
		}
	}

	private Source getProjectConfSource() {
		if (GuideModel.getInstance().getStepState(GuideModel.Step.PROJECT_CONFIGURATION) == GuideModel.StepState.DONE) {
			return Source.valueOf(getPrefs().get(STEP_PROJECT_CONF_SOURCE_PREF, Source.INCOMPLETE.name()));
		} else {
			return Source.INCOMPLETE;
		}
	}

	private State.Reload getReloadState() {
		// DONE maps to COMPLETE and AVAILABLE to INCOMPLETE; any other step state counts as
		// LOCKED.
		GuideModel.StepState step = GuideModel.getInstance().getStepState(GuideModel.Step.RELOAD);
		if (step == GuideModel.StepState.DONE) {
			return State.Reload.COMPLETE;
		} else if (step == GuideModel.StepState.AVAILABLE) {
			return State.Reload.INCOMPLETE;
		} else {
			return State.Reload.LOCKED;
		}
	}

	private State.StartupConf getStartupConfState() {
		GuideModel.StepState step = GuideModel.getInstance().getStepState(GuideModel.Step.STARTUP_CONFIGURATION);
		if (step == GuideModel.StepState.DONE) {
			return State.StartupConf.COMPLETE;
		} else if (step == GuideModel.StepState.AVAILABLE) {
			return State.StartupConf.INCOMPLETE;
		} else {
			return State.StartupConf.LOCKED;
		}
	}

	private State.ProjectConf getProjectConfState() {
		GuideModel.StepState step = GuideModel.getInstance().getStepState(GuideModel.Step.PROJECT_CONFIGURATION);
		if (step == GuideModel.StepState.DONE) {
			return State.ProjectConf.COMPLETE;
		} else if (step == GuideModel.StepState.AVAILABLE) {
			return State.ProjectConf.INCOMPLETE;
		} else {
			return State.ProjectConf.LOCKED;
		}
	}

	private State.Activation getActivationState() {
		// When the step is not DONE, an activation detected earlier means the license was lost
		// since then; otherwise activation has not happened yet.
		if (GuideModel.getInstance().getStepState(GuideModel.Step.ACTIVATE) == GuideModel.StepState.DONE) {
			return State.Activation.COMPLETE;
		} else if (getPrefs().getBoolean(STEP_ACTIVATION_DETECTED_PREF, false)) {
			return State.Activation.LICENSE_LOST;
		} else {
			return State.Activation.INCOMPLETE;
		}
	}

	private void setProjectConfSource(Source source) {
		getPrefs().put(STEP_PROJECT_CONF_SOURCE_PREF, source.name());
	}

	private void setStartupConfSource(Source source) {
		getPrefs().put(STEP_STARTUP_CONF_SOURCE_PREF, source.name());
	}

	/**
	 * Fetches the preferences from the wrapper singleton on every call instead of caching them in
	 * a field.
	 */
	private Preferences getPrefs() {
		return PreferencesWrapper.getInstance().getPrefs();
	}
}
