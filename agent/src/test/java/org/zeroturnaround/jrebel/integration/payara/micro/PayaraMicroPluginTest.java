package org.zeroturnaround.jrebel.integration.payara.micro;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class PayaraMicroPluginTest {

  @Test
  public void configValuesAreCachedTenSecondsAtMost() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    // Payara Micro keeps its modules inside its jar, so the start doesn't find PayaraConfig
    new PayaraMicroPlugin().preinit();
    URL micro = PatchingClassLoader.locationOf("fish.payara.micro.PayaraMicro");
    ClassLoader cl = new PatchingClassLoader(integration,
        module(micro, "microprofile-config-service.jar"), module(micro, "microprofile-config-api.jar"),
        module(micro, "config-api.jar"), module(micro, "hk2-config.jar"));
    Class<?> c = cl.loadClass("fish.payara.nucleus.microprofile.config.spi.PayaraConfig");

    Object config = c.getConstructor(List.class, Map.class, long.class)
        .newInstance(new ArrayList<Object>(), new HashMap<Object, Object>(), 60000L);

    assertEquals(10000L, c.getMethod("getCacheDurationMilliSeconds").invoke(config));
  }

  private static URL module(URL jar, String name) throws Exception {
    File file = File.createTempFile("payara-", "-" + name);
    file.deleteOnExit();
    InputStream in = new URL("jar:" + jar + "!/MICRO-INF/runtime/" + name).openStream();
    try {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    finally {
      in.close();
    }
    return file.toURI().toURL();
  }
}
