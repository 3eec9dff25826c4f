/*
 * Describes what follows when a step becomes DONE: which steps to unlock, or which to mark DONE as
 * well. Each factory fills one list and leaves the other empty, and GuideModel.updateStateImpl
 * reads both lists.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class StepCompletionTask {
	private final List<GuideModel.Step> stepsToUnlock;
	private final List<GuideModel.Step> stepsToComplete;

	private StepCompletionTask(List<GuideModel.Step> stepsToUnlock, List<GuideModel.Step> stepsToComplete) {
		this.stepsToUnlock = stepsToUnlock;
		this.stepsToComplete = stepsToComplete;
	}

	static StepCompletionTask stepsToComplete(GuideModel.Step... complete) {
		// Arrays.asList yields a fixed-size list backed by the varargs array.
		return new StepCompletionTask(Collections.emptyList(), Arrays.asList(complete));
	}

	static StepCompletionTask stepsToUnlock(GuideModel.Step... unlock) {
		return new StepCompletionTask(Arrays.asList(unlock), Collections.emptyList());
	}

	List<GuideModel.Step> getStepsToUnlock() {
		return stepsToUnlock;
	}

	List<GuideModel.Step> getStepsToComplete() {
		return stepsToComplete;
	}
}
