package org.zeroturnaround.jrebel.stats.id.container;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The container rules run from the main jar of a server layout, as the identifier does. */
public class ContainerIdentifierTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void identifiesTomcatAndJettyLayouts() throws Exception {
    File tomcat = tmp.newFolder("apache-tomcat");
    jar(new File(tomcat, "lib/catalina.jar"), "Implementation-Version", "9.0.82");
    jar(new File(tomcat, "bin/bootstrap.jar"), "Main-Class", "org.apache.catalina.startup.Bootstrap");
    assertEquals("TOMCAT 9.0.82", identify(new File(tomcat, "bin/bootstrap.jar")));

    File jetty = tmp.newFolder("jetty-home");
    jar(new File(jetty, "start.jar"), "Main-Class", "org.eclipse.jetty.start.Main", "Implementation-Version", "9.4.54.v20240208");
    assertEquals("JETTY 9.4.54", identify(new File(jetty, "start.jar")));
  }

  static String identify(File mainJar) throws Exception {
    Method m = ContainerIdentifier.class.getDeclaredMethod("identifyContainer", String.class, String.class);
    m.setAccessible(true);
    ContainerInfo info = (ContainerInfo) m.invoke(new ContainerIdentifier(), mainJar.getPath(), null);
    return info.getType() + " " + info.getVersion().versionAsString();
  }

  public static void jar(File file, String... attributes) throws Exception {
    file.getParentFile().mkdirs();
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    for (int i = 0; i < attributes.length; i += 2)
      mf.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
    new JarOutputStream(new FileOutputStream(file), mf).close();
  }
}
