package org.zeroturnaround.jrebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.jrebel.grails2.Grails2PluginTest;
import org.zeroturnaround.jrebel.grails2.cli.util.GrailsForkUtil;

public class GrailsCliPluginTest {

  @Test
  public void rootLoaderHidesSpringLoadedAndWatcherTakesTheAgentAsPresent() throws Exception {
    URL[] jars = Grails2PluginTest.grails2Jars();
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), new URLClassLoader(jars, null));
    ClassLoader cl = new PatchingClassLoader(integration, jars);

    File dir = Files.createTempDirectory("grails-cli").toFile();
    new File(dir, "org/springsource/loaded").mkdirs();
    new File(dir, "org/springsource/loaded/Plugins.class").createNewFile();
    new File(dir, "app.properties").createNewFile();
    URLClassLoader root = (URLClassLoader) cl.loadClass("org.codehaus.groovy.grails.cli.support.GrailsRootLoader")
        .getConstructor(URL[].class, ClassLoader.class).newInstance(new URL[] { dir.toURI().toURL() }, null);
    assertNull(root.findResource("org/springsource/loaded/Plugins.class"));
    assertFalse(root.findResources("org/springsource/loaded/Plugins.class").hasMoreElements());
    assertNotNull(root.findResource("app.properties"));

    Class<?> watcher = cl.loadClass("org.codehaus.groovy.grails.project.compiler.GrailsProjectWatcher");
    // Spring Loaded is not there, yet the agent counts as present
    assertEquals(Boolean.TRUE, watcher.getMethod("isReloadingAgentPresent").invoke(null));
  }

  @Test
  public void forkArgumentsLoseSpringLoadedAndRepeatsAndGainAbsoluteAgentPaths() throws Exception {
    File springLoaded = new File("springloaded.jar");
    List<String> args = GrailsForkUtil.processForkArguments(Arrays.asList("java", "-Xmx1g",
        "-javaagent:" + springLoaded.getCanonicalPath(), "-javaagent:a.jar=x=1", "-javaagent:a.jar=x=1", "Main"), springLoaded);
    String agent = "-javaagent:" + new File("a.jar").getAbsolutePath() + "=x=1";
    assertEquals("java", args.get(0));
    assertEquals("Main", args.get(args.size() - 1));
    assertEquals(args.indexOf(agent), args.lastIndexOf(agent));
    assertTrue(args.contains(agent) && args.contains("-Drebel.forked=true"));
    assertFalse(args.contains("-javaagent:" + springLoaded.getCanonicalPath()));
  }

  /** A two-token option given twice with different values keeps each value after its flag. */
  @Test
  public void forkArgumentsKeepEachValueOfARepeatedTwoTokenOption() throws Exception {
    List<String> args = GrailsForkUtil.processForkArguments(Arrays.asList("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "--add-opens", "java.base/java.util=ALL-UNNAMED", "Main"), null);
    assertEquals(Arrays.asList("--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED"),
        args.subList(1, 5));
  }
}
