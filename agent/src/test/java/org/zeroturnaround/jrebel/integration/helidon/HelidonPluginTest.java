package org.zeroturnaround.jrebel.integration.helidon;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class HelidonPluginTest {

  @Test
  public void configSourceFromAFileSeesItsChanges() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "io.helidon.config.mp.MpConfigSources";
    Class<?> c = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name)).loadClass(name);
    File file = File.createTempFile("helidon", ".properties");
    file.deleteOnExit();
    write(file, "greeting=hello", 1000000000000L);
    Object source = c.getMethod("create", URL.class).invoke(null, file.toURI().toURL());
    Method getValue = source.getClass().getMethod("getValue", String.class);
    getValue.setAccessible(true);
    assertEquals("hello", getValue.invoke(source, "greeting"));

    write(file, "greeting=hi", 1000000005000L);

    assertEquals("hi", getValue.invoke(source, "greeting"));
  }

  private static void write(File file, String text, long time) throws Exception {
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
    file.setLastModified(time);
  }
}
