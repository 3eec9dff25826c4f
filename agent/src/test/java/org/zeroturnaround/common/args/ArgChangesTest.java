package org.zeroturnaround.common.args;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.common.args.store.StringListArgStore;

public class ArgChangesTest {

  ArgFormatter quoting = new ArgFormatter() {
    public String formatPath(String path) {
      return '"' + path + '"';
    }
  };

  @Test
  public void formatsPathsAndLeavesValuelessArgumentsOut() {
    File a = new File("/a/x.jar"), b = new File("/b/y.jar");
    assertEquals("-Xbootclasspath/p:\"" + a.getAbsolutePath() + "\"" + File.pathSeparator + "\"" + b.getAbsolutePath() + "\"",
        Arg.tripleWithPaths("-Xbootclasspath/p", ":", a, b).asString(quoting));
    assertEquals("-agentpath:\"" + a.getAbsolutePath() + "\"=k,v", Arg.agentWithPaths("-agentpath", ":", a, "k", "v").asString(quoting));
    assertEquals("-Dname=value", Arg.property("name", "value").asString(quoting));
    assertEquals("", Arg.property("name", null).asString(quoting));
  }

  @Test
  public void removalsGoFirstAndAnAdditionReplacesWhatItMatches() {
    List<String> launch = new ArrayList<String>(Arrays.asList(
        "-Dp=1", "-javaagent:/x/jrebel.jar", "-javaagent:/y/other.jar", "-noverify", "-Dq=1"));
    ArgChanges changes = new ArgChanges()
        .add(Arg.property("p", "2"))
        .add(Arg.simple("-noverify"))
        .remove(Arg.tripleWithPath("-javaagent", ":", new File("/z/jrebel.jar")).withValuesMatching(".*jrebel\\.jar"))
        .remove(Arg.property("p", ""))
        .add(Arg.property("empty", null));
    StringListArgStore store = new StringListArgStore(launch, ArgFormatter.ID);

    assertEquals(Arrays.asList("-javaagent:/y/other.jar", "-Dq=1", "-Dp=2", "-noverify"), store.preview(changes));
    assertEquals(5, launch.size());
    // an agent of another path is found by the pattern of its value, another argument is not
    assertTrue(store.contains(Arg.tripleWithPath("-javaagent", ":", new File("/z/jrebel.jar")).withValuesMatching(".*jrebel\\.jar")));
    assertFalse(store.contains(Arg.triple("-Xshareclasses", ":", "none").withValuesMatching("none")));
  }
}
