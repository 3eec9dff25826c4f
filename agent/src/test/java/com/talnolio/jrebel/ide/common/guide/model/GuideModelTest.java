package com.talnolio.jrebel.ide.common.guide.model;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.*;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.*;
import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.zeroturnaround.javarebel.IDENotifications.*;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.agent.RebelHome;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;

/**
 * The agent's reload notification completes the reload step, which completes both configuration
 * steps; the states are stored, and the next IDE session restores them.
 */
public class GuideModelTest {

  @Rule
  public RebelHome tmp = new RebelHome();

  @After
  public void clear() {
    System.clearProperty(IDENotificationsFactory.NOTIFICATION_URL);
  }

  @Test(timeout = 60000)
  public void reloadCompletesTheStepsAndIsRestored() throws Throwable {
    ideSession("reload");
    ideSession("restart");
  }

  /** Runs the step with the IDE side's classes loaded afresh, so its singletons start anew. */
  private void ideSession(String step) throws Throwable {
    URL[] dirs = { GuideModel.class.getProtectionDomain().getCodeSource().getLocation(), getClass().getProtectionDomain().getCodeSource().getLocation() };
    try (URLClassLoader ide = new URLClassLoader(dirs, getClass().getClassLoader()) {
      protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> c = findLoadedClass(name);
        if (c == null && !name.startsWith("java.") && findResource(name.replace('.', '/') + ".class") != null)
          c = findClass(name);
        return c != null ? c : super.loadClass(name, resolve);
      }
    }) {
      ide.loadClass(getClass().getName()).getMethod(step).invoke(null);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  public static void reload() throws Exception {
    assertEquals(LOCKED, GuideModel.getInstance().getStepState(RELOAD));
    LinkedBlockingQueue<IDENotificationType> heard = new LinkedBlockingQueue<>();
    NotificationServer.addListener((type, level, title, message) -> heard.add(type));
    NotificationServer server = NotificationServer.getInstance("guide");
    server.start();
    try {
      for (int i = 0; i < 100 && server.getNotificationUrl() == null; i++)
        Thread.sleep(50);
      System.setProperty(IDENotificationsFactory.NOTIFICATION_URL, server.getNotificationUrl());
      IDENotificationsFactory.getInstance().notify("Reloaded", "Foo", IDENotificationLevel.INFO, IDENotificationType.RELOAD_CALLBACK);
      assertEquals(IDENotificationType.RELOAD_CALLBACK, heard.poll(20, TimeUnit.SECONDS));
    }
    finally {
      server.stop();
    }
    restart();
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    assertEquals("RELOAD", prefs.get("ide.guide.step-startup-conf-source"));
    assertEquals("completed", prefs.get("ide.setup-guide.state"));
  }

  public static void restart() {
    GuideModel model = GuideModel.getInstance();
    assertEquals(AVAILABLE, model.getStepState(ACTIVATE));
    assertEquals(DONE, model.getStepState(PROJECT_CONFIGURATION));
    assertEquals(DONE, model.getStepState(STARTUP_CONFIGURATION));
    assertEquals(DONE, model.getStepState(RELOAD));
    assertTrue(model.isOpened(ACTIVATE));
  }
}
