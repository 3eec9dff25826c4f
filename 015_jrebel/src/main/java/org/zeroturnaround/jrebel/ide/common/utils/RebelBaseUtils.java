package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Some utility methods to diagnose the rebel home folder.
 * 
 */
public class RebelBaseUtils {

  public static enum RebelFolderIssue {
    NOT_A_FOLDER,
    SPACE_AT_PATH,
    NO_WRITE_ACCESS
  }

  private static final String MESSAGE = "The rebel.base path must not contain spaces and has to have read and write permissions. <a href=\"http://manuals.vendor.example/jrebel/misc/index.html#jrebel-base-folder-configuration\">Read more here.</a>";

  /**
   * Logs the JRebel log files found in the rebel home folder, so a support request can name them.
   */
  public static void detectLogFiles() {
    File[] logFiles = JRebelCommon.getUserHomeDir().listFiles((dir, name) -> name.endsWith(".log"));
    JRebelClientAdapter.getInstance().info("JRebel log files: " + (logFiles == null ? "[]" : Arrays.toString(logFiles)));
  }

  /**
   * Checks the base jrebel home folder for any issues. If there are issues, sends a notification indicating one of the possible {@link RebelFolderIssue}'s.
   */
  public static void checkRebelFolderSource() {
    final File file = JRebelCommon.getUserHomeDir();
    final String path = FilenameUtils.normalize(file.getAbsolutePath());
    final boolean noFolder = !file.isDirectory();
    // The space check runs on the normalized absolute path, so a space in any parent folder counts
    // too.
    final boolean hasSpace = path.contains(" ");
    final boolean noWriteAccess = !file.canWrite();
    RebelFolderIssue issue = null;
    // Only one issue is reported, in priority order: a missing folder hides a write problem, and a
    // write problem hides a space in the path.
    if (noFolder) {
      issue = RebelFolderIssue.NOT_A_FOLDER;
    }
    else if (noWriteAccess) {
      issue = RebelFolderIssue.NO_WRITE_ACCESS;
    }
    else if (hasSpace) {
      issue = RebelFolderIssue.SPACE_AT_PATH;
    }
    // The issue name reaches only the log. The user sees the same message for every issue, once.
    if (issue != null) {
      JRebelClientAdapter.getInstance().warn("Detected issues in JRebel home folder - " + issue);
      UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
          .setMessage(new HtmlMessageProducer("JRebel", MESSAGE))
          .immediate()
          .send();
    }
  }

}
