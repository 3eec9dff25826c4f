package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.stats.id.container.ContainerIdentifierTest;
import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

/** Version parsing of the Tomcat, TomEE and Jetty rules and of ServerVersion. */
public class ServerRulesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void tomcatRulesReadReleaseNotesAndLeaveTomeeToItsRule() throws Exception {
    assertEquals("5.5.12", RulesTomcatVersion.findMajorServerVersionAtReleaseNotes("fixed in [5.5.9], see [5.5.12] and [5.5.10]").versionAsString());

    File old = tmp.newFolder("tomcat4");
    Files.write(new File(old, "RELEASE-NOTES").toPath(), "Apache Tomcat Version 4.1.31\nRelease Notes".getBytes());
    assertEquals("4.1.31", new RulesTomcatVersion().identifyContainer(old).getVersion().versionAsString());

    File tomee = tmp.newFolder("tomee");
    ContainerIdentifierTest.jar(new File(tomee, "lib/catalina.jar"), "Implementation-Version", "7.0.27");
    ContainerIdentifierTest.jar(new File(tomee, "lib/tomee-catalina-4.0.0.jar"), "Implementation-Version", "4.0.0");
    assertNull(new RulesTomcatVersion().identifyContainer(tomee));
    ContainerInfo info = new RulesTomeeVersion().identifyContainer(tomee);
    assertEquals("TOMEE 1.0.0", info.getType() + " " + info.getVersion().versionAsString());
  }

  @Test
  public void jettyMavenPluginLayoutAndDottedPostfix() throws Exception {
    File plugin = tmp.newFolder("jetty-maven-plugin", "9.4.0");
    ContainerIdentifierTest.jar(new File(plugin, "jetty-maven-plugin-9.4.0.jar"), "Implementation-Version", "9.4.0.v20161208");
    assertEquals("9.4.0", new RulesJettyVersion().identifyContainer(plugin).getVersion().versionAsString());

    ServerVersion v = ServerVersion.extractVersionWithDottedPostfix("1.2.beta.3");
    assertArrayEquals(new int[] { 1, 2 }, v.getVersion());
    assertEquals("beta", v.getPostfix());
  }
}
