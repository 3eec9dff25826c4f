/*
 * Base type for one guide step: it keeps the step's Step, display name, preferences key and
 * mutable state, and declares the hooks GuideModel calls. setupListeners registers the sources of
 * change, onDone says what to complete or unlock afterwards, and canBeUnlocked checks the states
 * of other steps.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class GuideModelStep {
	private final GuideModel.Step step;
	private final String uiName;
	private final boolean canMarkAsComplete;
	private final String prefsName;

	/**
	 * Each step starts LOCKED until GuideModel loads the saved states.
	 */
	private GuideModel.StepState state = GuideModel.StepState.LOCKED;

	GuideModelStep(GuideModel.Step step, String uiName, String prefsSuffix, boolean canMarkAsComplete) {
		this.step = step;
		this.uiName = uiName;
		this.canMarkAsComplete = canMarkAsComplete;
		// The key is the shared prefix plus the suffix; for example, "activate" gives
		// ide.setup.guide.step.activate.
		this.prefsName = "ide.setup.guide.step." + prefsSuffix;
	}

	abstract void setupListeners(StepUpdateListener listener);

	abstract StepCompletionTask onDone();

	abstract boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> model);

	public void clickedOn() {
		GuideModel.getInstance().clickedOn(step);
	}

	public void markCompleted() {
		// The subclasses built with canMarkAsComplete true override this, and any other step
		// throws here.
		throw new IllegalStateException("not implemented");
	}

	@Nullable
	public String getErrorText() {
		return null;
	}

	public void setState(GuideModel.StepState state) {
		this.state = state;
	}

	public GuideModel.StepState getState() {
		return state;
	}

	public GuideModel.Step getStep() {
		return step;
	}

	public String getUiName() {
		return uiName;
	}

	public boolean isCanMarkAsComplete() {
		return canMarkAsComplete;
	}

	public String getPrefsName() {
		return prefsName;
	}

	/**
	 * GuideModel supplies its updateAndNotify method as this callback.
	 */
	interface StepUpdateListener {
		void updateStep(GuideModel.Step step, GuideModel.StepState newState);
	}
}
