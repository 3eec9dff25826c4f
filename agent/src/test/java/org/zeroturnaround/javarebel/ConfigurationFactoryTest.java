package org.zeroturnaround.javarebel;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationFactoryTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsTheIdesSettingsFileWhereNoSystemPropertySetsIt() throws Exception {
    File file = tmp.newFile("jrebel.properties");
    Files.write(file.toPath(), "rebel.test.a=file\nrebel.test.b=file\n".getBytes());
    ConfigurationFactory conf = ConfigurationFactory.getInstance();
    System.setProperty("rebel.test.b", "system");
    System.setProperty(ConfigurationFactory.PROPERTIES_FILE, file.getPath());
    try {
      assertEquals("file", conf.getProperty("rebel.test.a"));
      assertEquals("system", conf.getProperty("rebel.test.b"));
      Files.write(file.toPath(), "rebel.test.a=changed\n".getBytes());
      file.setLastModified(file.lastModified() + 2000);
      assertEquals("changed", conf.getProperty("rebel.test.a"));
    }
    finally {
      System.clearProperty(ConfigurationFactory.PROPERTIES_FILE);
      System.clearProperty("rebel.test.b");
    }
    assertNull(conf.getProperty("rebel.test.a"));
  }
}
