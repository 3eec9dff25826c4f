/*
 * Shows a warning notification when the license is valid but the daily metrics statistics record
 * no JRebel startup in the recent window. `show` hands the work to the shared executor. There
 * `canShow` checks the license first and then recent startups, and only if both pass is a
 * one-time, immediate notification sent. Its HTML body is a row of command links chosen by the IDE
 * product, ending with the notification type's own command for opting out.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class JRebelMissingInLaunchNotification {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelMissingInLaunchNotification.class);

    /**
     * Length of the look-back window in days for recorded startups.
     */
    private static final int DAYS_UNUSED = 7;

    /**
     * Shows this notification asynchronously if the license is valid and
     * JRebel has not been started in the last 7 days.
     */
    public static void show() {
        // `show` returns before any check runs, and the license and statistics lookups happen on
        // the executor's thread rather than the caller's.
        SharedScheduler.getExecutor().execute(JRebelMissingInLaunchNotification::showInternal);
    }

    private static void showInternal() {
        if (canShow()) {
            UserNotifications.getInstance().
                    startNotification(Repeat.ONCE, Area.JREBEL, Level.WARNING).
                    setType(NotificationType.JREBEL_MISSING_IN_LAUNCH).
                    setMessage(new HtmlMessageProducer(
                            "JRebel is not working in your application",
                            getMessageBody()
                    )).
                    immediate().
                    send();
        }
    }

    private static String getMessageBody() {
        Product product = JRebelClientAdapter.getInstance().getClientSettings().getProduct();
        // IntelliJ and Eclipse put the setup and support links four spaces apart, with the opt-out
        // link two lines below. VS Code starts with a line break and joins all three links with no
        // separator. Any other product links to "#options" instead of the setup guide.
        if (product == Product.INTELLIJ || product == Product.ECLIPSE) {
            return  HtmlUtils.link("openSetupGuide", "Open Setup Guide")                                                                                    + HtmlUtils.whiteSpace(4) +
                    HtmlUtils.link("openSupportDialog", "Contact Support")                                                                                  + "<br/><br/>" +
                    HtmlUtils.link(NotificationType.JREBEL_MISSING_IN_LAUNCH.command, "Don't show this again");
        } else if (product == Product.VSCODE) {
            return "<br/>" +
                    HtmlUtils.link("openSetupGuide", "Open JRebel Tour")                                                                                  +
                    HtmlUtils.link("openSupportDialog", "Contact Support")                                                                                  +
                    HtmlUtils.link(NotificationType.JREBEL_MISSING_IN_LAUNCH.command, "Don't show this again");
        } else {
            return HtmlUtils.link("#options", "Enable JRebel for projects and servers")                                                                     + HtmlUtils.whiteSpace(4) +
                    HtmlUtils.link("openSupportDialog", "Contact Support")                                                                                  + "<br/><br/>" +
                    HtmlUtils.link(NotificationType.JREBEL_MISSING_IN_LAUNCH.command, "Don't show this again");
        }
    }

    private static boolean canShow() {
        // The license is checked first, so the statistics are not queried without a valid license.
        if (!Watcher.getInstance().getLastLicensingStatus().isValid()) {
            log.trace("Not showing notification because no valid license");
            return false;
        }
        if (isLaunchedWithJRebelRecently()) {
            log.trace("Not showing notification because recently launched with JRebel");
            return false;
        }
        return true;
    }

    private static boolean isLaunchedWithJRebelRecently() {
        // The range runs from seven days before today to the day after today. For example, if
        // today is day 10, the range is day 3 to day 11.
        List<MetricsStatistics.Daily> dailyStatistics = MetricsStatisticsProvider.getInstance().
                getDailyStatistics(LocalDate.now().plusDays(-DAYS_UNUSED), LocalDate.now().plusDays(1));
        // A single day with a startup count above zero is enough to suppress the notification. An
        // empty list makes `anyMatch` false, so the notification is shown.
        return dailyStatistics.stream().anyMatch(ds -> ds.getStartupCount() > 0);
    }

}
