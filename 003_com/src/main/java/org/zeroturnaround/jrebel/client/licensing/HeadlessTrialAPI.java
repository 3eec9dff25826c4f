package org.zeroturnaround.jrebel.client.licensing;

/**
 * The web addresses of the trial registration service: the API that registers a trial online, and
 * the page where a trial is registered by hand when the API cannot be reached.
 */
public class HeadlessTrialAPI {
  public static final String JREBEL_ONLINE_REGISTRATION = "https://headless.vendor.example/public/api/registrations/add-jrebel-evaluation.php";
  public static final String JREBEL_OFFLINE_REGISTRATION = "http://vendor.example/software/jrebel/offline-registration/";
}
