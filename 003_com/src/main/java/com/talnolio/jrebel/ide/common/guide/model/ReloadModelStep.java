/*
 * Completes the reload step when the IDE reports a reload or a sync operation succeeds. Both
 * sources are routed to one notification listener, whose callback tells the messenger that a
 * reload was seen and the guide is completed. The step becomes available only when both
 * configuration steps are DONE. Completing it also marks those two steps DONE.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.remoting.listener.SyncOperationCompletion;
import com.talnolio.jrebel.remoting.listener.SyncOperationSuccessListener;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.*;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.*;

class ReloadModelStep extends GuideModelStep {
	private final StepCompleteNotificationListener listener;
	private final SyncOperationSuccessListener syncListener;

	ReloadModelStep(SetupGuideMessenger messenger) {
		super(RELOAD, "Reload your code", "reload", false);
		this.listener = new StepCompleteNotificationListener(IDENotifications.IDENotificationType.RELOAD_CALLBACK, RELOAD, () -> {
			messenger.reloadDetected();
			messenger.setGuideState(SetupGuideMessenger.OverallState.COMPLETED);
		});
		this.syncListener = data -> listener.run(); // any successful sync counts as a reload
	}

	@Override
	void setupListeners(StepUpdateListener listener) {
		// A step that is already DONE registers neither listener.
		if (getState() == DONE) return;

		NotificationServer.addListener(this.listener);
		SyncOperationCompletion.getInstance().addListener(syncListener);
	}

	@Override
	StepCompletionTask onDone() {
		// Both listeners registered in setupListeners are removed once the step completes.
		NotificationServer.removeListener(listener);
		SyncOperationCompletion.getInstance().removeListener(syncListener);
		// Completing the configuration steps here runs their onDone, which tries to unlock RELOAD.
		// That has no effect, since RELOAD is no longer LOCKED.
		return StepCompletionTask.stepsToComplete(PROJECT_CONFIGURATION, STARTUP_CONFIGURATION);
	}

	@Override
	boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> model) {
		return model.get(STARTUP_CONFIGURATION).getState() == DONE && model.get(PROJECT_CONFIGURATION).getState() == DONE;
	}
}
