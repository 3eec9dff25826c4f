package org.zeroturnaround.jrebel.restlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.jrebel.restlet.cbp.ApplicationCBP;

public class RestletPluginTest {

  /**
   * The servlet listens for reloads and restarts its application, whose root is reset to be built
   * again; the task service keeps its executor through that stop.
   */
  @Test
  public void applicationIsRestartedWithNewRoot() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("org.restlet.Application"),
        PatchingClassLoader.locationOf("org.restlet.ext.servlet.ServerServlet"));
    assertTrue(ClassEventListener.class.isAssignableFrom(cl.loadClass("org.restlet.ext.servlet.ServerServlet")));

    Class<?> appClass = cl.loadClass("org.restlet.Application");
    Class<?> restlet = cl.loadClass("org.restlet.Restlet");
    Object app = appClass.newInstance();
    Object root = cl.loadClass("org.restlet.routing.Router").newInstance();
    appClass.getMethod("setInboundRoot", restlet).invoke(app, root);
    assertSame(root, appClass.getMethod("getInboundRoot").invoke(app));
    appClass.getMethod(ApplicationCBP.RESET_ROOT_METHOD_NAME).invoke(app);
    assertNull(appClass.getMethod("getInboundRoot").invoke(app));

    Class<?> taskService = cl.loadClass("org.restlet.service.TaskService");
    ExecutorService tasks = (ExecutorService) taskService.newInstance();
    taskService.getMethod("start").invoke(tasks);
    RestletUtil.enterReload();
    try {
      taskService.getMethod("stop").invoke(tasks);
    }
    finally {
      RestletUtil.exitReload();
    }
    assertFalse(tasks.isShutdown());
    taskService.getMethod("stop").invoke(tasks);
    assertTrue(tasks.isShutdown());
  }
}
