/*
 * Builds and schedules user notifications about remote server support: two announcements gated on
 * stored preference flags and licensing status, plus short-lived success, warning and error
 * messages. Each announcement method first calls a should-show check, which also writes the flag.
 * It then sends a recurring notification whose condition re-reads the same flag, so the
 * notification stops being valid once the flag becomes "true". The simple messages wrap a title
 * and body into an HTML document and send it once in the remoting area, with a display time that
 * depends on the level.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RemotingNotifier {
    
  
    /**
     * Preference key shared by the security check and its condition; unlike the welcome keys, it
     * does not depend on the product.
     */
    protected static final String CLICKED_REMOTE_SECURITY = "promotion.remote-security.clicked";
    
    
    public enum Product {
        ECLIPSE("eclipse"),
        INTELLIJ("intellij");

        /**
         * Appended as a query string to the migration guide link in the message.
         */
        private final String WELCOME_REMOTE2_URL_PARAM;
        /**
         * Preference key holding "true" once the welcome notice is finished for this product.
         */
        final String CLICKED_WELCOME_REMOTE2;

        /**
         * Derives both keys from the name. ECLIPSE gives "promotion.eclipse-welcome-remote2" and
         * the flag key "promotion.eclipse-welcome-remote2.clicked".
         */
        Product(String name) {
            WELCOME_REMOTE2_URL_PARAM = String.format("promotion.%s-welcome-remote2", name);
            CLICKED_WELCOME_REMOTE2 = WELCOME_REMOTE2_URL_PARAM + ".clicked";
        }
    }

    public static void showWelcomeToRemote2Notification(boolean hasRemotingProjects, Product product) {
        // The check runs on every call and writes the flag even when nothing is shown.
        if (shouldShowWelcomeToRemote2Notification(hasRemotingProjects, Watcher.getLastLicensingStatus(), product)) {
            final String title;
            final String message;

            // ECLIPSE and INTELLIJ get different titles and texts, and both append the product's
            // parameter to the link's query string.
            if (Product.ECLIPSE.equals(product)) {
                title = "Remote server support upgraded";
                message =
                    "JRebel remote server feature has been revised and updated. " +
                    "Please refer to the <a href=\"http://www.docs.example/software/jrebel/learn/remote-migration/" +
                    "?" + product.WELCOME_REMOTE2_URL_PARAM + "\">migration guide</a> for details and configuration instructions.";
            } else if (Product.INTELLIJ.equals(product)) {
                title = "You have been migrated to new JRebel remote servers!";
                message =
                    "JRebel remote server feature has been revised and updated. "
                        + "We have automatically migrated your remote server settings.<br><br>"
                        + "<a href=\"http://docs.example/software/jrebel/learn/remote-migration-intellij/?"
                        + product.WELCOME_REMOTE2_URL_PARAM + "\">More information (do not show this again).</a>";
            } else {
                throw new IllegalArgumentException("invalid product");
            }

            // Durations become milliseconds: the 3-hour delay is 10,800,000, 13 minutes of display
            // is 780,000, and fade-off after 3 minutes is 180,000. The condition re-checks this
            // product's flag, so once it reads "true" the recurring notification is no longer
            // valid.
            UserNotifications.getInstance().startNotification(Repeat.RECURRING, Area.LICENSING, Level.INFO).
                setMessage(new HtmlMessageProducer(title, message)).
                immediate().
                setDelayBeforeShow(TimeAmount.hours(3).toMilliseconds()).
                setTimeToShowInMilliseconds(TimeAmount.minutes(13).toMilliseconds()).
                setTimeToStartFadeoff(TimeAmount.minutes(3).toMilliseconds()).
                setCondition(new WelcomeToRemote2NotificationCondition(product.CLICKED_WELCOME_REMOTE2)).
                send();
        }
    }

    protected static boolean shouldShowWelcomeToRemote2Notification(boolean hasRemotingProjects,
        LicensingStatus licensingStatus, Product product) {
        // An unset preference reads as "false", and any stored value other than "true" (ignoring
        // case) also counts as not clicked.
        boolean clickedWelcomeNotification =
            Boolean.valueOf(JRebelLicensingCLI.getPreferences().get(product.CLICKED_WELCOME_REMOTE2, "false"));
        // Due only when the flag is not set, remoting projects exist, a licensing status is known,
        // and the license is valid or the license server could not be reached. A null status makes
        // it not due.
        boolean result =
                !clickedWelcomeNotification && hasRemotingProjects && licensingStatus != null &&
                    (licensingStatus.hasValidLicenseType() || licensingStatus.isLicenseServerConnectionFailure());

        // once the notification is not due, it is marked as clicked and never offered again
        JRebelLicensingCLI.getPreferences().put(product.CLICKED_WELCOME_REMOTE2, String.valueOf(!result));

        // Example: a first call with no remoting projects returns false and stores "true", so
        // later calls return false even once remoting projects exist. A call that returns true
        // stores "false", leaving the decision open for the next call.
        return result;
    }

    /**
     * Reads the preference each time validity is asked, so a later change to the key takes effect
     * without resending the notification.
     */
    private static class WelcomeToRemote2NotificationCondition implements UserNotificationCondition {
        private final String preferenceName;

        public WelcomeToRemote2NotificationCondition(String preferenceName)
        {
            this.preferenceName = preferenceName;
        }

        @Override
        public boolean isNotificationValid(UserNotifications source, Notification notification)
        {
            // A missing key, or any value other than exactly "true", keeps the notification valid;
            // unlike the should-show check, this comparison is case-sensitive.
            return !"true".equals(JRebelLicensingCLI.getPreferences().get(preferenceName));
        }
    }


    /**
     * Same flow as the welcome notice, but the check and the condition share the single
     * product-independent CLICKED_REMOTE_SECURITY key.
     */
    public static void showRemoteSecurityUpgradedNotification(boolean hasRemotingProjects) {
        if (shouldShowRemoteSecurityNotification(hasRemotingProjects, Watcher.getLastLicensingStatus())) {
            final String title = "JRebel remote protocol's security upgraded";
            final String message =
                "The remote server protocol security has been updated. " +
                        "You will need to review your security settings. " +
                        "Refer to <a href=\"http://docs.example/software/jrebel/learn/remote-security-migration/" +
                        "?promotion.remote-security\">this guide</a> for detailed configuration instructions.";

            UserNotifications.getInstance().startNotification(Repeat.RECURRING, Area.LICENSING, Level.INFO).
                    setMessage(new HtmlMessageProducer(title, message)).
                    immediate().
                    setDelayBeforeShow(TimeAmount.hours(3).toMilliseconds()).
                    setTimeToShowInMilliseconds(TimeAmount.minutes(13).toMilliseconds()).
                    setTimeToStartFadeoff(TimeAmount.minutes(3).toMilliseconds()).
                    setCondition(new RemoteSecurityNotificationCondition()).
                    send();
        }
    }

    /**
     * Example: projects ["a", "b"] appear as "a,b", joined by a comma without spaces.
     */
    public static void showRemoteServerDuplicateDeploymentDetected(String server, List<String> projects) {
            createSingleErrorNotification(
                    "Duplicate deployments on server!",
                    "Multiple deployments on remote server " + server +
                            " have identical remote module IDs in rebel-remote.xml. " +
                            "Server rejected updates for module(s) " + StringUtils.join(projects, ',') + ".");
    }


    /**
     * Same decision rule as the welcome check, applied to the security key.
     */
    protected static boolean shouldShowRemoteSecurityNotification(boolean hasRemotingProjects,
                                                                           LicensingStatus licensingStatus) {
        final boolean clickedWelcomeNotification =
                Boolean.valueOf(JRebelLicensingCLI.getPreferences().get(CLICKED_REMOTE_SECURITY, "false"));
        final boolean result =
                !clickedWelcomeNotification && hasRemotingProjects && licensingStatus != null &&
                        (licensingStatus.hasValidLicenseType() || licensingStatus.isLicenseServerConnectionFailure());

        // once the notification is not due, it is marked as clicked and never offered again
        JRebelLicensingCLI.getPreferences().put(CLICKED_REMOTE_SECURITY, String.valueOf(!result));

        return result;
    }

    /**
     * Stateless counterpart of the welcome condition, fixed to CLICKED_REMOTE_SECURITY.
     */
    private static class RemoteSecurityNotificationCondition implements UserNotificationCondition {
        @Override
        public boolean isNotificationValid(UserNotifications source, Notification notification)
        {
            return !"true".equals(JRebelLicensingCLI.getPreferences().get(CLICKED_REMOTE_SECURITY));
        }
    }


    /**
     * Title and message are inserted into the HTML unescaped, so callers may pass markup such as
     * links. This success variant sets no display time of its own.
     */
    public static void createSingleSuccessNotification(String title, String message) {
        final HtmlMessageProducer notificationMessage = new HtmlMessageProducer("<html><head><title>" + title + "</title></head><body>" + message + "</body></html>");

        UserNotifications.getInstance().
                startNotification(Repeat.ONCE, Area.REMOTING, Level.INFO).
                setMessage(notificationMessage).
                send();
    }

    /**
     * Warnings are shown for 60 * 1000 = 60,000 ms, one minute.
     */
    public static void createSingleWarningNotification(String title, String message) {
        final HtmlMessageProducer notificationMessage = new HtmlMessageProducer("<html><head><title>" + title + "</title></head><body>" + message + "</body></html>");

        UserNotifications.getInstance().
                startNotification(Repeat.ONCE, Area.REMOTING, Level.WARNING).
                setMessage(notificationMessage).
                setTimeToShowInMilliseconds(60 * 1000).
                send();
    }

    /**
     * Errors get 10,000 ms, ten seconds, which is shorter than warnings.
     */
    public static void createSingleErrorNotification(String title, String message) {
        final HtmlMessageProducer notificationMessage = new HtmlMessageProducer("<html><head><title>" + title + "</title></head><body>" + message + "</body></html>");

        UserNotifications.getInstance().
                startNotification(Repeat.ONCE, Area.REMOTING, Level.ERROR).
                setMessage(notificationMessage).
                setTimeToShowInMilliseconds(10 * 1000).
                send();
    }

    public static void showNoRemoteServersConfiguredNotification() {
        createSingleWarningNotification("No remote servers configured",
            "<a href=\"openRemotingServers\">Add remote server now.</a>");
    }

    public static void showNoRemoteServersActivatedNotification() {
        createSingleWarningNotification("No remote servers activated",
            "<a href=\"openRemotingServers\">Activate a remote server for the project.</a>");
    }

    /**
     * Sent through the error variant, so it shows for ten seconds.
     */
    public static void showNoLicenseError() {
        createSingleErrorNotification("Cannot synchronize with remote servers",
            "No valid JRebel license found. <a href=\"openLicenseActivation\">Activate JRebel.</a>");
    }

    /**
     * Sent through the success variant, which sets no display time.
     */
    public static void showRemoteServerSupportEnabledNotification(String projectName) {
           createSingleSuccessNotification("Remote server support enabled for " + projectName,
                   "Start the remote server with -Drebel.remoting_plugin=true and deploy the project.");
    }

    /**
     * The server URL is placed into the HTML body exactly as given.
     */
    public static void showRemoteServerOutOfDateError(String remoteServerURL) {
            createSingleErrorNotification("JRebel agent on remote server out of date!",
              "The JRebel agent on " + remoteServerURL + " is not compatible with your IDE plugin. "
                      + "Upgrade to the latest JRebel version on the remote server.");
    }
}
