package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;

/**
 * The agent posts a notification to the IDE's server; the IDE's renderer shows it.
 */
public class NotificationServerTest {

  @Test
  public void agentNotificationReachesTheRenderer() throws Exception {
    BlockingQueue<Notification> shown = new LinkedBlockingQueue<>();
    UserNotificationRenderer renderer = shown::add;
    UserNotifications.getInstance().addUserNotificationRenderer(renderer);
    NotificationServer server = NotificationServer.getInstance("test");
    server.start();
    try {
      String url = null;
      for (int i = 0; i < 100 && url == null; i++, Thread.sleep(50)) {
        url = server.getNotificationUrl();
      }
      assertNotNull("server listens", url);
      System.setProperty(IDENotificationsFactory.NOTIFICATION_URL, url);

      IDENotificationsFactory.getInstance().notify("Classes reloaded", "com.example.Foo & 2 more",
          IDENotificationLevel.INFO, IDENotificationType.RELOAD_CALLBACK);

      Notification n = shown.poll(10, TimeUnit.SECONDS);
      assertNotNull("rendered", n);
      assertEquals("Classes reloaded", n.getMessage().getTitle());
      assertEquals("com.example.Foo & 2 more", n.getMessage().getBody());
      assertEquals(Area.JREBEL, n.getArea());
    } finally {
      System.clearProperty(IDENotificationsFactory.NOTIFICATION_URL);
      UserNotifications.getInstance().removeUserNotificationRenderer(renderer);
      server.stop();
    }
  }

  /** A failed reload reaches the listeners, but is shown only while failure notifications are on. */
  @Test
  public void reloadFailuresAreShownOnlyWhenEnabled() throws Exception {
    BlockingQueue<Notification> shown = new LinkedBlockingQueue<>();
    BlockingQueue<IDENotificationType> heard = new LinkedBlockingQueue<>();
    UserNotificationRenderer renderer = shown::add;
    NotificationListener listener = (type, level, title, message) -> heard.add(type);
    UserNotifications.getInstance().addUserNotificationRenderer(renderer);
    NotificationServer.addListener(listener);
    try {
      NotificationProtocol protocol = new NotificationProtocol("test");
      protocol.processInput("type=RELOAD_CALLBACK&level=ERROR&title=Reload+failed&message=Foo", false);
      assertEquals(IDENotificationType.RELOAD_CALLBACK, heard.poll(5, TimeUnit.SECONDS));
      protocol.processInput("type=RELOAD_CALLBACK&level=ERROR&title=Reload+failed&message=Bar", true);
      Notification n = shown.poll(5, TimeUnit.SECONDS);
      assertEquals("Bar", n.getMessage().getBody());
      assertEquals(Level.ERROR, n.getLevel());
      assertEquals(null, shown.poll(200, TimeUnit.MILLISECONDS));
    } finally {
      NotificationServer.removeListener(listener);
      UserNotifications.getInstance().removeUserNotificationRenderer(renderer);
    }
  }
}
