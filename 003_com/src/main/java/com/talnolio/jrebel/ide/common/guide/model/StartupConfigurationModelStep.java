/*
 * Completes the startup configuration step when the IDE sends a STARTED_CALLBACK notification or
 * the user marks it complete. Like project configuration, it needs activation DONE to unlock.
 * Completing it offers RELOAD, which is unlocked only once project configuration is DONE too.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.*;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.*;

class StartupConfigurationModelStep extends GuideModelStep {
	private final StepCompleteNotificationListener listener;
	private final SetupGuideMessenger messenger;

	StartupConfigurationModelStep(SetupGuideMessenger messenger) {
		super(STARTUP_CONFIGURATION, "Startup configuration", "configuration.startup", true);
		this.messenger = messenger;
		// The listener is kept in a field so onDone can remove the same instance it registered.
		this.listener = new StepCompleteNotificationListener(IDENotifications.IDENotificationType.STARTED_CALLBACK, STARTUP_CONFIGURATION, messenger::startupConfDetected);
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
		messenger.startupConfMarkedComplete();
	}
}
