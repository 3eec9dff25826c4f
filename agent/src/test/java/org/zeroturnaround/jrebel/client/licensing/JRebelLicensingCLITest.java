package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelTest;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelLicensingCLITest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void homeBack() {
    System.clearProperty("rebel.base");
  }

  @Test
  public void statusComesFromTheAgentsLicensingInItsOwnJvm() throws Exception {
    System.setProperty("rebel.base", tmp.getRoot().getPath());
    JRebel jrebel = new JRebel(JRebelTest.agentJar(tmp.getRoot()));
    JRebelLicensingCLI licensing = new JRebelLicensingCLI(new JRebelConfiguration(new File(tmp.getRoot(), "jrebel.properties")),
        jrebel, JRebelTest.vm(new File(System.getProperty("java.home"), "bin/java").getPath(), false), "test-ide");

    // no licence in a new home folder: the check stays in force
    LicensingStatus status = licensing.getLicensingStatus();
    assertFalse(status.toString(), status.isValid());
    assertNotNull(status.error);
    // a file that is no licence is refused with its reason
    File notALicence = tmp.newFile("jrebel.lic");
    assertTrue(licensing.activateLicenseFile(notALicence).isLeft());
  }
}
