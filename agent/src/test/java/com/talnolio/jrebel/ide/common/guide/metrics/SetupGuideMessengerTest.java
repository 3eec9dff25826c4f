package com.talnolio.jrebel.ide.common.guide.metrics;

import static com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger.OverallState.*;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The guide's overall state: shown, closed and no-projects give way to later states (never to
 * not-applicable or no-projects); completed and disabled are final.
 */
public class SetupGuideMessengerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void clear() {
    System.clearProperty("rebel.base");
  }

  @Test
  public void overallStateMovesOnOnlyFromShownClosedOrNoProjects() {
    System.setProperty("rebel.base", tmp.getRoot().getPath());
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
