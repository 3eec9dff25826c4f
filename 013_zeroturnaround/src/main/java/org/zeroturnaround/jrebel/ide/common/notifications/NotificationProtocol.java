package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Reads the form an agent posts (type, level, title, message; see
 * org.zeroturnaround.javarebel.IDENotificationsFactory), tells the server's listeners and shows it
 * to the user through {@link UserNotifications}.
 */
class NotificationProtocol {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationProtocol.class);
    private final String serverId;

    NotificationProtocol(String serverId) {
        this.serverId = serverId;
    }

    void processInput(String post, boolean isNotifyOnReloadFailure) {
        Map<String, String> form = parse(post);
        IDENotificationType type;
        IDENotificationLevel level;
        try {
            type = IDENotificationType.valueOf(form.get("type"));
            level = form.containsKey("level") ? IDENotificationLevel.valueOf(form.get("level")) : IDENotificationLevel.INFO;
        } catch (RuntimeException e) {
            log.warn("NotificationServer {} ignored a post that is no notification: [{}]", serverId, post);
            return;
        }
        String title = form.get("title");
        String message = form.get("message");

        NotificationServer.fireListeners(type, level, title, message);

        if (type == IDENotificationType.RELOAD_CALLBACK && level == IDENotificationLevel.ERROR && !isNotifyOnReloadFailure) {
            return;
        }
        if (title == null && message == null) {
            return;
        }
        Level userLevel = level == IDENotificationLevel.ERROR ? Level.ERROR : level == IDENotificationLevel.WARN ? Level.WARNING : Level.INFO;
        Area area = type == IDENotificationType.LICENSE_SERVER ? Area.LICENSING : Area.JREBEL;
        UserNotifications.getInstance().startNotification(Repeat.ONCE, area, userLevel)
            .setMessage(new HtmlMessageProducer(title == null ? "JRebel" : title, message == null ? "" : message))
            .immediate()
            .send();
    }

    private static Map<String, String> parse(String post) {
        Map<String, String> result = new HashMap<String, String>();
        for (String pair : post.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
