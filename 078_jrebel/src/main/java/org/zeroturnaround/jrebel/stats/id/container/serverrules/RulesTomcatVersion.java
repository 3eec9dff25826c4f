/*
 * Identifies a plain Tomcat install and its version by trying three detectors in list order, each
 * suited to an older directory layout than the one before. Every detector first rules out TomEE
 * and tcServer, and the two older-layout detectors also refuse when server/lib/catalina.jar has a
 * readable manifest version. The versions come from the catalina.jar manifest, a
 * RELEASE-NOTES*.txt file, or a plain RELEASE-NOTES file. Type-only detection gives nothing for
 * Tomcat.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorException;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesTomcatVersion extends ServerRuleSet {

  /**
   * The order of this list matches the newest-to-oldest layout order of the three detection
   * methods.
   */
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(new ContainerDetector() {
    public ContainerInfo detect() {
      return detectVersion();
    }
  }, new ContainerDetector() {
    public ContainerInfo detect() {
      return detectOldVersionBasedOnReleaseNotesTxt();
    }
  }, new ContainerDetector() {
    public ContainerInfo detect() {
      return detectVeryOldVersionBasedOnTextAtReleaseNotes();
    }
  });

  /**
   * TomEE and tcServer are checked first because both are separate server types that could
   * otherwise be reported as Tomcat from the same lib/catalina.jar lookup.
   */
  private ContainerInfo detectVersion() {
    assertNotTomee();
    assertNotTcServer();
    String version = getContext().getManifestProperty("Implementation-Version", "lib", "catalina.jar");
    return new ContainerInfo(ServerType.TOMCAT, ServerVersion.extractVersionWithDottedPostfix(version));
  }

  /**
   * A lookup that throws InvestigatorException means the TomEE jar is absent. A lookup that
   * returns means the jar is present, so this method turns its success into a failure.
   */
  private void assertNotTomee() {
    boolean tomee = false;
    try {
      getContext().fromRoot("lib", "tomee-catalina-*.jar");
      tomee = true;
    }
    catch (InvestigatorException ex) {
      // expected
    }
    if(tomee) {
      throw new InvestigatorException("It's TomEE, not Tomcat");
    }
  }

  private void assertNotTcServer() {
    boolean tcServer = false;
    try {
      getContext().fromRoot("lib", "tcServer*.jar");
      tcServer = true;
    }
    catch (InvestigatorException ex) {
      // expected
    }
    if(tcServer) {
      throw new InvestigatorException("It's tcServer, not Tomcat");
    }
  }

  /**
   * Same inverted check as assertNotTomee. A readable Implementation-Version in
   * server/lib/catalina.jar makes the older-layout detectors below give up.
   */
  private void assertNotNewerVersion() {
    boolean newerVersion = false;
    try {
      getContext().getManifestProperty("Implementation-Version", "server", "lib", "catalina.jar");
      newerVersion = true;
    } catch (InvestigatorException ex) {
      // expecting exception
    }
    if (newerVersion) {
      throw new InvestigatorException("It's newer version of Tomcat than processing by the rule");
    }
  }

  private ContainerInfo detectOldVersionBasedOnReleaseNotesTxt() {
    assertNotTomee();
    assertNotTcServer();
    assertNotNewerVersion();
    // The result is discarded, so this call only checks that server/lib/tomcat-jk.jar is there.
    getContext().fromRoot("server", "lib", "tomcat-jk.jar");
    String releaseNotes = getContext().read("RELEASE-NOTES*.txt");
    ServerVersion version = findMajorServerVersionAtReleaseNotes(releaseNotes);
    if (version != null) {
      return new ContainerInfo(ServerType.TOMCAT, version);
    } else {
      return null;
    }
  }

  private ContainerInfo detectVeryOldVersionBasedOnTextAtReleaseNotes() {
    assertNotTomee();
    assertNotTcServer();
    assertNotNewerVersion();
    String releaseNotes = getContext().read("RELEASE-NOTES");
    // Group 1 takes the dotted digits after "Tomcat Version". For example, "TOMCAT  version 4.1.31
    // is" gives "4.1.31", because the match is case-insensitive and allows any whitespace.
    Pattern pattern = Pattern.compile("tomcat\\s+version\\s+((\\d+\\.{0,1})+){1}", Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(releaseNotes);
    if(matcher.find()) {
      String versionText = releaseNotes.substring(matcher.start(1), matcher.end(1));
      return new ContainerInfo(ServerType.TOMCAT, ServerVersion.extractVersionWithDottedPostfix(versionText));
    }
    return null;
  }



  /**
   * Scans every bracketed run of digits and dots, such as "[ 5.5 ]", and returns null if none is
   * found. The brackets are cut off, so " 5.5 " goes to extractVersionWithDottedPostfix. Each
   * later match replaces the kept one only when its versionAfter check against the kept version
   * returns true.
   */
  static ServerVersion findMajorServerVersionAtReleaseNotes(String releaseNotesText) {
    ServerVersion version = null;
    Pattern pattern = Pattern.compile("\\[(\\s*\\d+\\s*\\.{0,1}\\s*)+\\]");
    Matcher matcher = pattern.matcher(releaseNotesText);
    while (matcher.find()) {
      int start = matcher.start();
      int end = matcher.end();
      String group = releaseNotesText.substring(start, end);

      ServerVersion foundVersion = ServerVersion.extractVersionWithDottedPostfix(group.substring(1, group.length() - 1));
      if (version == null) {
        version = foundVersion;
        continue;
      }
      version = foundVersion.versionAfter(version.getVersion()) ? foundVersion : version;
    }
    return version;
  }

  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    return null; // for Tomcat server rule set returns nothing
  }
}
