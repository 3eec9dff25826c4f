package com.talnolio.jrebel.ide.common.guide.model;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationListener;

/**
 * Completes a guide step when the agent posts a notification of the given type (a failed one,
 * ERROR level, does not count), then runs the step's completion action.
 */
class StepCompleteNotificationListener implements NotificationListener, Runnable {
	private final IDENotificationType type;
	private final GuideModel.Step step;
	private final Runnable onCompleted;

	StepCompleteNotificationListener(IDENotificationType type, GuideModel.Step step, Runnable onCompleted) {
		this.type = type;
		this.step = step;
		this.onCompleted = onCompleted;
	}

	@Override
	public void notificationReceived(IDENotificationType type, IDENotificationLevel level, String title, String message) {
		if (this.type == type && level != IDENotificationLevel.ERROR) {
			run();
		}
	}

	@Override
	public void run() {
		GuideModel.getInstance().markDone(step);
		onCompleted.run();
	}
}
