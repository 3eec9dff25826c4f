package org.zeroturnaround.jrebel.ide.common.ui.timesaved;

import java.util.function.IntConsumer;

import javax.swing.JSlider;

/**
 * The slider on which the user picks how long a build and redeploy takes without JRebel: its
 * positions are steps from 10 seconds to 30 minutes, and each change is reported in seconds.
 */
class TimeSavedSlider extends JSlider {

  private static final int[] SECONDS = { 10, 20, 30, 45, 60, 90, 120, 150, 180, 240, 300, 420, 600, 900, 1200, 1800 };

  /** The step shown while the user has given no time. */
  private static final int DEFAULT_SECONDS = 60;

  TimeSavedSlider(IntConsumer secondsChanged) {
    super(0, SECONDS.length - 1, 0);
    setMajorTickSpacing(1);
    setPaintTicks(true);
    setSnapToTicks(true);
    addChangeListener(e -> secondsChanged.accept(getSeconds()));
  }

  int getSeconds() {
    return SECONDS[getValue()];
  }

  /** Moves to the step nearest the given time (the default step for null), and reports it. */
  void setSeconds(Integer seconds) {
    int target = seconds == null ? DEFAULT_SECONDS : seconds;
    int nearest = 0;
    for (int i = 1; i < SECONDS.length; i++)
      if (Math.abs(SECONDS[i] - target) < Math.abs(SECONDS[nearest] - target))
        nearest = i;
    if (nearest == getValue())
      fireStateChanged();
    else
      setValue(nearest);
  }
}
