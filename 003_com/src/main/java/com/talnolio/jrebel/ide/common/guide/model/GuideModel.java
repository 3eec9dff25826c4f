/*
 * Holds the setup guide's single shared model: four steps in fixed order, each with a state, plus
 * the step currently opened in the UI. Changes flow through updateAndNotify. It applies the new
 * state, cascades the completions and unlocks given by each step's onDone, saves every state to
 * preferences, picks a step to open and then notifies listeners. Steps report their own changes
 * back through that same method, which is handed to them when their listeners are set up.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.*;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.*;

/**
 * Contains a model for the interactive guide for items.
 * This class is a singleton and it has the following features:
 * 1. Contains data that is to be used inside the GUI components to determine which buttons are shown, etc.
 * 2. Determines which items in the list to unlock based on the state of another item after it is completed.
 * 3. Persists its data in the preferences file.
 * 4. Signals listeners with the new data when it is updated.
 * 5. Each {@link GuideModelStep} may listen for IDE notifications, reloads or licensing changes
 *    and update its state in the model accordingly.
 **/
public class GuideModel {
	private static final Log log = Log.getInstance(GuideModel.class);

	/**
	 * volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile GuideModel instance = null;

	/**
	 * Copy-on-write lets listeners be added or removed while a notification loop is running over
	 * them.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private final Map<Step, GuideModelStep> modelSteps;
	private final SetupGuideMessenger messenger = new SetupGuideMessenger();

	/**
	 * Null means no step is opened and the instructions are shown.
	 */
	private Step openedStep;

	/**
	 * States must be loaded before ACTIVATE is unlocked, and the unlock only acts on a LOCKED
	 * step. Changes made here reach preferences only on the next updateAndNotify.
	 */
	private GuideModel() {
		modelSteps = createModelStepMap();

		initStepStates();

		unlockStep(ACTIVATE);

		ensureOneIsOpen();
	}

	private Map<Step, GuideModelStep> createModelStepMap() {
		Map<Step, GuideModelStep> map = new LinkedHashMap<>();
		map.put(ACTIVATE, new ActivationModelStep(messenger));
		map.put(PROJECT_CONFIGURATION, new ProjectConfigurationModelStep(messenger));
		map.put(STARTUP_CONFIGURATION, new StartupConfigurationModelStep(messenger));
		map.put(RELOAD, new ReloadModelStep(messenger));
		return Collections.unmodifiableMap(map);
	}

	public static GuideModel getInstance() {
		if (instance == null) {
			synchronized (GuideModel.class) {
				if (instance == null) {
					instance = new GuideModel();
				}
			}
		}
		return instance;
	}

	public Map<Step, GuideModelStep> getGuideModelSteps() {
		return modelSteps;
	}

	public SetupGuideMessenger getMessenger() {
		return messenger;
	}

	public StepState getStepState(Step step) {
		return modelSteps.get(step).getState();
	}

	/**
	 * True while activation has neither completed nor failed, that is while it is LOCKED or
	 * AVAILABLE.
	 */
	public boolean isAfterInstallation() {
		StepState activationState = getStepState(ACTIVATE);
		return activationState == LOCKED || activationState == AVAILABLE;
	}

	public boolean isOpened(Step step) {
		return this.openedStep == step;
	}

	private boolean isAllStepsDone() {
		for (Step step : Step.values()) {
			if (getStepState(step) != DONE) return false;
		}
		return true;
	}

	/**
	 * Unlike isAllStepsDone, a step in ERROR counts as finished here.
	 */
	public boolean isGuideCompleted() {
		for (Step step : Step.values()) {
			StepState state = getStepState(step);
			if (state != DONE && state != ERROR) return false;
		}
		return true;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void returnToInstructions() {
		this.openedStep = null;
		notifyListeners(false);
	}

	/**
	 * Clicks on locked steps are ignored. Clicking the opened step closes it, and clicking any
	 * other step opens that one.
	 */
	void clickedOn(Step step) {
		if (getStepState(step) == LOCKED) return;
		if (isOpened(step)) {
			this.openedStep = null;
		} else {
			this.openedStep = step;
		}
		notifyListeners(false);
	}

	public void markDone(Step step) {
		updateAndNotify(step, DONE);
	}

	/**
	 * The completion flag is true only when this call takes the guide from not all DONE to all
	 * DONE. For example, with the other three steps DONE and RELOAD AVAILABLE, marking RELOAD DONE
	 * gives true, and repeating the call afterwards gives false.
	 */
	final void updateAndNotify(Step stepToUpdate, StepState newState) {
		boolean shouldNotifyAboutCompletion = !isAllStepsDone();
		updateStateImpl(stepToUpdate, newState);
		log.info("Updated the state of step {} to {}", stepToUpdate, newState);
		saveStatesToPrefs();

		ensureOneIsOpen();
		shouldNotifyAboutCompletion &= isAllStepsDone();
		notifyListeners(shouldNotifyAboutCompletion);
	}

	private void updateStateImpl(Step stepToUpdate, StepState newState) {
		// The state is set before onDone runs, so unlock checks that look at this step already see
		// DONE. For example, ACTIVATE becoming DONE lets both configuration steps pass
		// canBeUnlocked.
		modelSteps.get(stepToUpdate).setState(newState);
		if (newState == DONE) {
			StepCompletionTask onDone = modelSteps.get(stepToUpdate).onDone();
			// Steps completed this way run their own onDone too, so their listeners are removed
			// and their unlocks applied.
			for (Step step : onDone.getStepsToComplete()) {
				updateStateImpl(step, DONE);
			}
			for (Step step : onDone.getStepsToUnlock()) {
				unlockStep(step);
			}
			// A finished step is closed so ensureOneIsOpen can move to the next available one.
			if (isOpened(stepToUpdate)) {
				openedStep = null;
			}
		}
	}

	private void unlockStep(Step step) {
		// Only LOCKED steps move to AVAILABLE, so an unlock never downgrades a DONE or ERROR step.
		if (getStepState(step) == LOCKED && modelSteps.get(step).canBeUnlocked(modelSteps)) {
			updateStateImpl(step, AVAILABLE);
		}
	}

	/**
	 * Opens the first step in enum order that is AVAILABLE or ERROR. If no step qualifies, nothing
	 * is opened.
	 */
	private void ensureOneIsOpen() {
		if (openedStep == null) {
			for (Step step : Step.values()) {
				StepState state = getStepState(step);
				if (state == AVAILABLE || state == ERROR) {
					openedStep = step;
					return;
				}
			}
		}
	}

	private void notifyListeners(boolean displayCompletionNotification) {
		for (Listener listener : listeners) {
			listener.dataUpdated(displayCompletionNotification);
		}
	}

	private void saveStatesToPrefs() {
		// All step states are written in a single transaction, each keyed by its step's prefs
		// name.
		PreferencesTransaction transaction = new PreferencesTransaction();
		for (GuideModelStep guideModelStep : modelSteps.values()) {
			String prefsName = guideModelStep.getState().prefsName;
			transaction.put(guideModelStep.getPrefsName(), prefsName);
		}
		PreferencesWrapper.getInstance().getPrefs().run(transaction);
	}

	private void initStepStates() {
		PreferencesWrapper prefs = PreferencesWrapper.getInstance();
		PreferencesSnapshot snapshot = prefs.getPrefs().snapshot();

		// if any reloads have already been recorded, treat all steps as completed.
		boolean reloadsFound = ! MixPanelMetricsUtil.doesNotHaveAnyReloads();
		if (!reloadsFound)
			log.info("No reloads found, initializing setup guide normally");

		for (GuideModelStep step : modelSteps.values()) {
			if (reloadsFound) {
				step.setState(DONE);
			} else {
				// Missing or unrecognized values become LOCKED.
				StepState state = StepState.findByPrefName(snapshot.get(step.getPrefsName()));
				step.setState(state);
				if (! DONE.equals(state))
					log.info("The initial state is {} for guide model step {}", state, step.getStep());
			}
		}

		// Listeners are set up only after every state is known, because steps that are already
		// DONE skip registering.
		for (GuideModelStep step : modelSteps.values()) {
			step.setupListeners(GuideModel.this::updateAndNotify);
		}
	}

	public static boolean disabledInConfiguration() {
		return RebelConf.getBooleanOrDefault("rebel.setup-guide.hide", false);
	}

	public enum Step {
		ACTIVATE,
		PROJECT_CONFIGURATION,
		STARTUP_CONFIGURATION,
		RELOAD
	}

	public enum StepState {
		LOCKED("locked"), AVAILABLE("available"), DONE("done"), ERROR("error");

		public final String prefsName;

		StepState(String prefsName) {
			this.prefsName = prefsName;
		}

		public static StepState findByPrefName(String prefsName) {
			for (StepState state : values()) {
				if (state.prefsName.equals(prefsName)) {
					return state;
				}
			}
			// this also allows us to handle nulls in prefsName
			return LOCKED;
		}
	}

	public interface Listener {
		/**
		 * The flag asks listeners to show a completion notice. Only updateAndNotify can pass true,
		 * and only on the call that completes all steps.
		 */
		void dataUpdated(boolean displayCompletionNotification);
	}
}
