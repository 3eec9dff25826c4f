package org.zeroturnaround.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * The operating system user running this JVM: the login name and, where the system keeps one (the
 * full-name field of /etc/passwd), the first and last name. Read once, on first use.
 */
public class OsUser {

  private static OsUser cached;

  private final String userName;
  private final String firstName;
  private final String lastName;

  OsUser(String userName, String fullName) {
    this.userName = userName;
    String name = fullName == null ? "" : fullName.trim();
    int space = name.lastIndexOf(' ');
    this.firstName = name.length() == 0 ? null : space < 0 ? name : name.substring(0, space).trim();
    this.lastName = space < 0 ? null : name.substring(space + 1);
  }

  public static synchronized OsUser getCached() {
    if (cached == null) {
      String userName = System.getProperty("user.name");
      cached = new OsUser(userName, readFullName(userName));
    }
    return cached;
  }

  /** @return the full name of the user in /etc/passwd (its fifth field up to the first comma), null where there is none */
  static String readFullName(String userName) {
    File passwd = new File("/etc/passwd");
    if (userName == null || !passwd.isFile())
      return null;
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(passwd), "UTF-8"));
      try {
        for (String line; (line = in.readLine()) != null;) {
          String[] fields = line.split(":", -1);
          if (fields.length > 4 && fields[0].equals(userName))
            return fields[4].split(",", -1)[0];
        }
      }
      finally {
        in.close();
      }
    }
    catch (Exception e) {
      // no name then
    }
    return null;
  }

  public String getUserName() {
    return userName;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }
}
