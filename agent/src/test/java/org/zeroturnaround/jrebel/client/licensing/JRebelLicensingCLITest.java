package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.zeroturnaround.javarebel.agent.RebelHome;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelTest;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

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
}
