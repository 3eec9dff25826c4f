/*
 * Tracks whether a valid license is present and turns license status changes into step state
 * changes. A callback registered with Watcher compares each reported status with the step's
 * current state and passes transitions to the model through the listener. It also tells the
 * messenger when activation is gained or lost. Completing this step makes both configuration steps
 * available.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState;

import java.util.Map;

import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.*;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.*;

class ActivationModelStep extends GuideModelStep {
    private static final Log log = Log.getInstance(ActivationModelStep.class);
    private final SetupGuideMessenger messenger;

    ActivationModelStep(SetupGuideMessenger messenger) {
        super(ACTIVATE, "Activate JRebel", "activate", false);
        this.messenger = messenger;
    }

    @Override
    void setupListeners(StepUpdateListener listener) {
        // Unlike the other steps, this registers even when the step is already DONE, because a
        // later licensing error must still move it to ERROR.
        Watcher.listenForRealLicenseStatus(licensingStatus -> {
            StepState state = getState();
            log.info("New licensing status {}", licensingStatus);
            if (state == DONE) {
                if (licensingStatus.hasError()) {
                    listener.updateStep(getStep(), ERROR);
                    messenger.activationLost();
                }
            } else if (licensingStatus.isValid()) {
                listener.updateStep(getStep(), DONE);
                messenger.activationCompleted();
            }
        });
    }

    @Override
    StepCompletionTask onDone() {
        return StepCompletionTask.stepsToUnlock(PROJECT_CONFIGURATION, STARTUP_CONFIGURATION);
    }

    @Override
    boolean canBeUnlocked(Map<Step, GuideModelStep> model) {
        return true;
    }

    @Override
    public String getErrorText() {
        return "Valid JRebel license not found.";
    }
}
