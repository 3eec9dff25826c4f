package com.talnolio.jrebel.ide.common.guide.metrics;

import static com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger.OverallState.*;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.zeroturnaround.javarebel.agent.RebelHome;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The guide's overall state: shown, closed and no-projects give way to later states (never to
 * not-applicable or no-projects); completed and disabled are final.
 */
public class SetupGuideMessengerTest {

  @Rule
  public RebelHome tmp = new RebelHome();

  @Test
  public void overallStateMovesOnOnlyFromShownClosedOrNoProjects() {
    SetupGuideMessenger messenger = new SetupGuideMessenger();
    String[] seen = new String[6];
    SetupGuideMessenger.OverallState[] states = { NO_JAVA_PROJECTS, SHOWN, NOT_APPLICABLE, CLOSED, COMPLETED, DISABLED_FROM_UI };
    for (int i = 0; i < states.length; i++) {
      messenger.setGuideState(states[i]);
      seen[i] = PreferencesWrapper.getInstance().getPrefs().get("ide.setup-guide.state");
    }
    assertEquals("[no-java-projects, shown, shown, closed, completed, completed]", java.util.Arrays.toString(seen));
  }
}
