/*
 * Completes the project configuration step when the IDE sends a CONFIGURED_CALLBACK notification
 * or the user marks it complete. The step becomes available once activation is DONE. Completing it
 * offers RELOAD, which is unlocked only if startup configuration is DONE as well.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.*;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.*;

class ProjectConfigurationModelStep extends GuideModelStep {
	private final StepCompleteNotificationListener listener;
	private final SetupGuideMessenger messenger;

	ProjectConfigurationModelStep(SetupGuideMessenger messenger) {
		super(PROJECT_CONFIGURATION, "Project configuration", "configuration.project", true);
		this.messenger = messenger;
		// The listener is kept in a field so onDone can remove the same instance it registered.
		this.listener = new StepCompleteNotificationListener(IDENotifications.IDENotificationType.CONFIGURED_CALLBACK, PROJECT_CONFIGURATION, messenger::projectConfDetected);
	}

	@Override
	void setupListeners(StepUpdateListener listener) {
		// A step that is already DONE registers nothing, so no notification can complete it again.
		if (getState() == DONE) return;

		NotificationServer.addListener(this.listener);
	}

	@Override
	StepCompletionTask onDone() {
		NotificationServer.removeListener(this.listener);
		return StepCompletionTask.stepsToUnlock(RELOAD);
	}

	@Override
	boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> model) {
		return model.get(ACTIVATE).getState() == DONE;
	}

	@Override
	public void markCompleted() {
		// The model is updated first, which runs onDone and removes the notification listener, and
		// only then is the messenger told.
		GuideModel.getInstance().markDone(getStep());
		messenger.projectConfMarkedComplete();
	}
}
