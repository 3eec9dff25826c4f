package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.agent.Main;
import org.zeroturnaround.javarebel.agent.RebelHome;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelCoreInterface;
import org.zeroturnaround.jrebel.client.JRebelTest;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

import standin.analytics.AnalyticsServiceStandIn;
import standin.licensing.TrialRegistrationStandIn;

public class JRebelLicensingCLITest {

  @Rule
  public RebelHome tmp = new RebelHome();

  @Test
  public void statusComesFromTheAgentsLicensingInItsOwnJvm() throws Exception {
    JRebel jrebel = new JRebel(JRebelTest.agentJar(tmp.getRoot()));
    JRebelLicensingCLI licensing = new JRebelLicensingCLI(new JRebelConfiguration(new File(tmp.getRoot(), "jrebel.properties")),
        jrebel, JRebelTest.vm(JRebelTest.JAVA, false), "test-ide");

    // no licence in a new home folder: the check stays in force
    LicensingStatus status = licensing.getLicensingStatus();
    assertFalse(status.toString(), status.isValid());
    assertNotNull(status.error);
    // a file that is no licence is refused with its reason
    File notALicence = tmp.newFile("jrebel.lic");
    assertTrue(licensing.activateLicenseFile(notALicence).isLeft());
  }

  /**
   * The trial registration service is asked whether it answers (the answer kept for two minutes)
   * and for a trial, which it refuses.
   */
  @Test
  public void trialRegistrationAnsweredThenRefused() throws Exception {
    JRebelLicensingCLI licensing = new JRebelLicensingCLI(new JRebelConfiguration(new File(tmp.getRoot(), "jrebel.properties")),
        new JRebel(JRebelTest.agentJar(tmp.getRoot())), JRebelTest.vm(JRebelTest.JAVA, false), "test-ide");
    String setting = System.getProperty(HeadlessTrialAPI.ONLINE_REGISTRATION_URL);
    TrialRegistrationStandIn trials = new TrialRegistrationStandIn();
    try {
      System.setProperty(HeadlessTrialAPI.ONLINE_REGISTRATION_URL, trials.getUrl());
      JRebelLicensingCLI.resetStaticCaches();
      assertTrue(licensing.isTrialRegistrationAvailable());

      Either<String, SDKLicenseInfo> trial = licensing.registerTrial(
          new TrialRegistrationFormData("Ada", "Lovelace", "ada@example.com", "", "Engines Ltd", "guid-1"));
      assertTrue(trial.toString(), trial.isLeft() && trial.getLeft().contains("refused by the stand-in"));
      assertEquals("ada@example.com", trials.registrations.get(0).get("email"));
      assertEquals("guid-1", trials.registrations.get(0).get("guid"));

      trials.close();
      assertTrue(licensing.isTrialRegistrationAvailable());
      JRebelLicensingCLI.resetStaticCaches();
      assertFalse(licensing.isTrialRegistrationAvailable());
    }
    finally {
      trials.close();
      if (setting != null)
        System.setProperty(HeadlessTrialAPI.ONLINE_REGISTRATION_URL, setting);
      else
        System.clearProperty(HeadlessTrialAPI.ONLINE_REGISTRATION_URL);
      JRebelLicensingCLI.resetStaticCaches();
    }
  }

  /**
   * The agent jar's sendActivationMessage, which the client runs after an activation: the
   * reporting sends the registration and the activation (the reporting's filters pass an
   * activation without a licence where a licence source is set); what it can't send is answered.
   */
  @Test
  public void activationMessageSentByTheAgentJar() throws Exception {
    JRebelCoreInterface core = new JRebel(JRebelTest.agentJar(tmp.getRoot())).getCoreInterface(JRebelTest.JAVA);
    String closed;
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closed = "http://127.0.0.1:" + free.getLocalPort() + "/group";
    }
    try (AnalyticsServiceStandIn analytics = new AnalyticsServiceStandIn()) {
      SDKLicenseInfo answer = sendActivationMessage(core, "-Drebel.metrics.url=" + analytics.getUrl(), "-Drebel.license_server=" + closed);
      assertFalse(answer.isValid());
      assertNull(answer.getExtra(Main.REGISTER_ISSUE));
      assertNull(answer.getExtra(Main.ACTIVATE_ISSUE));
      String[] events = { analytics.messages.poll(10, TimeUnit.SECONDS), analytics.messages.poll(10, TimeUnit.SECONDS) };
      assertTrue(Arrays.toString(events), events[0].contains("\"event\":\"Register\"") && events[1].contains("\"event\":\"Activate\""));
    }
    SDKLicenseInfo answer = sendActivationMessage(core);
    assertTrue(answer.getExtra(Main.REGISTER_ISSUE), answer.getExtra(Main.REGISTER_ISSUE).contains("No analytics service address set"));
  }

  private static SDKLicenseInfo sendActivationMessage(JRebelCoreInterface core, String... vmArgs) throws Exception {
    SafeExec.BinExecResult result = core.executeLicensingCommand(vmArgs, "sendActivationMessage", "", "");
    assertEquals(result.errorOutput, 0, result.exitCode);
    return (SDKLicenseInfo) new ObjectInputStream(new ByteArrayInputStream(result.output)).readObject();
  }
}
