package org.zeroturnaround.jrebel.ide.common.ui.timesaved;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;

import org.junit.Test;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * The time-saved dialog opens at the slider step nearest the stored turnaround time, tells it in
 * words, and OK stores the step picked.
 */
public class TimeSavedDialogFactoryTest {

  @Test
  public void opensAtTheNearestStepAndOkStoresIt() {
    Option<Integer> time = JRebelConfiguration.getDefault().avgRedeployTime();
    Integer before = time.getValue();
    try {
      time.setValue(100);
      TimeSavedDialogFactory factory = new TimeSavedDialogFactory() {
        public Insets createInsets(int top, int left, int bottom, int right) {
          return new Insets(top, left, bottom, right);
        }

        public Dimension createDimension(int minWidth, int height) {
          return new Dimension(minWidth, height);
        }
      };
      JLabel label = (JLabel) factory.createCenterPanel().getComponent(2);
      assertEquals("<html>Build and redeploy time <b>1 minute 30 seconds</b>.</html>", label.getText());
      factory.okAction().run();
      assertEquals(Integer.valueOf(90), time.getValue());
    }
    finally {
      time.setValue(before);
    }
  }
}
