package org.zeroturnaround.jrebel.thorntail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class ThorntailPluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The deployer hands the resolved dependencies to RuntimeDeployerUtil before deploying them. */
  @Test
  public void deployerPackagesRebelModules() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.wildfly.swarm.container.runtime.RuntimeDeployer";
    PatchingClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    assertNotNull(cl.loadClass(name));
    // the class links against the whole server, so the rerouted call is read from its bytes
    byte[] patched = cl.patchedBytes(name);
    assertTrue(new ClassPool(true).makeClass(new ByteArrayInputStream(patched)).getRefClasses().contains(RuntimeDeployerUtil.class.getName()));
  }

  /** Only a target/classes folder with a rebel.xml is replaced, by a jar of its files. */
  @Test
  public void rebelModuleIsPackagedAsJar() throws Exception {
    File module = tmp.newFolder("app", "target", "classes");
    Files.write(new File(module, "rebel.xml").toPath(), "<application/>".getBytes());
    new File(module, "a").mkdir();
    Files.write(new File(module, "a/B.class").toPath(), new byte[] { 1 });
    String other = tmp.newFolder("lib", "target", "classes").getPath();
    Set<String> paths = new HashSet<String>(Arrays.asList(module.getPath(), other));

    RuntimeDeployerUtil.packageRebelModules(paths);
    assertEquals(2, paths.size());
    assertTrue(paths.remove(other));
    JarFile jar = new JarFile(paths.iterator().next());
    try {
      assertNotNull(jar.getEntry("rebel.xml"));
      assertNotNull(jar.getEntry("a/"));
      assertEquals(1, jar.getEntry("a/B.class").getSize());
    }
    finally {
      jar.close();
    }
  }
}
