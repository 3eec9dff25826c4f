package org.zeroturnaround.jrebel.integration.axis2.was;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.Axis2Reloadable;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWASAxis2ComponentImpl;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWebAppConfig;

public class Axis2WasReloaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final List<String> calls = new ArrayList<String>();

  /**
   * A change in the folder that a module's rebel.xml names is reloaded one check interval after
   * the first check: the mappings of the last initialization are removed, then components,
   * extension processors, the web app and the servlets are set up again, in that order.
   */
  @Test
  public void changeReloadsAppAfterInterval() throws Exception {
    File module = tmp.newFolder("module");
    File classes = tmp.newFolder("classes");
    FileWriter rebelXml = new FileWriter(new File(module, "rebel.xml"));
    rebelXml.write("<application><classpath><dir name=\"" + classes.getPath() + "\"/></classpath></application>");
    rebelXml.close();
    Axis2WasReloader.notifyAppStarted("app", Collections.<Object, String>singletonMap("mod", module.getPath()));

    Axis2WasReloader.registerAxisComponent("app", new Component(), "event");
    Axis2WasReloader.registerExtensionPoint("app", new Reloadable("processor"));
    Axis2WasReloader.registerWebApp("app", new Reloadable("webapp"));
    Axis2WasReloader.registerAxisServlet("app", new Reloadable("servlet"));
    Axis2WasReloader.registerMappings("app", "mod", new Config(), "S1", "/s1");
    Axis2WasReloader.clearMappings("app", "mod");

    new File(classes, "A.class").createNewFile();
    Axis2WasReloader.checkAndReload();
    assertEquals(Collections.emptyList(), calls);
    Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval() + 50);
    Axis2WasReloader.checkAndReload();
    assertEquals(Arrays.asList("remove S1", "component event", "processor", "webapp", "servlet"), calls);
  }

  /** An application whose web app was removed still has its servlets set up again on a change. */
  @Test
  public void changeReloadsAppWhoseWebAppWasRemoved() throws Exception {
    File module = tmp.newFolder("module");
    File classes = tmp.newFolder("classes");
    FileWriter rebelXml = new FileWriter(new File(module, "rebel.xml"));
    rebelXml.write("<application><classpath><dir name=\"" + classes.getPath() + "\"/></classpath></application>");
    rebelXml.close();
    Axis2WasReloader.notifyAppStarted("removed", Collections.<Object, String>singletonMap("mod", module.getPath()));
    Reloadable webApp = new Reloadable("webapp");
    Axis2WasReloader.registerWebApp("removed", webApp);
    Axis2WasReloader.removeWebApp("removed", webApp);
    Axis2WasReloader.registerAxisServlet("removed", new Reloadable("servlet"));

    Axis2WasReloader.checkAndReload();
    new File(classes, "A.class").createNewFile();
    Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval() + 50);
    Axis2WasReloader.checkAndReload();
    assertEquals(Arrays.asList("servlet"), calls);
  }

  class Reloadable implements Axis2Reloadable {
    final String name;

    Reloadable(String name) {
      this.name = name;
    }

    public void jrReInit() {
      calls.add(name);
    }
  }

  class Component implements JrWASAxis2ComponentImpl {
    public void jrReInit(Object mde) {
      calls.add("component " + mde);
    }
  }

  class Config implements JrWebAppConfig {
    public void removeServletMappings(String servletName) {
      calls.add("remove " + servletName);
    }
  }
}
