package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * A recurring notification is shown again after its delay while its condition holds, and a
 * notification whose condition fails is dropped; SHOWN is told once per showing.
 */
public class UserNotificationsTest {

  @Test
  public void recurringUntilItsConditionFails() throws Exception {
    AtomicInteger rendered = new AtomicInteger();
    AtomicInteger shownEvents = new AtomicInteger();
    UserNotificationRenderer renderer = n -> rendered.incrementAndGet();
    UserNotifications notifications = UserNotifications.getInstance();
    notifications.addUserNotificationRenderer(renderer);
    try {
      notifications.startNotification(Repeat.RECURRING, Area.LICENSING, Level.WARNING)
          .setMessage(new HtmlMessageProducer("Trial ended", "Enter a license"))
          .immediate()
          .setDelayBeforeRecurringShow(20)
          .setCondition((source, n) -> shownEvents.get() < 3)
          .addStateListener((event, source, n) -> shownEvents.incrementAndGet())
          .send();
      notifications.startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
          .setMessage(new HtmlMessageProducer("Never", ""))
          .setCondition((source, n) -> false)
          .send();
      Thread.sleep(500);
      assertEquals(3, rendered.get());
      assertEquals(3, shownEvents.get());
    } finally {
      notifications.removeUserNotificationRenderer(renderer);
    }
  }
}
