package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.conf.RebelConf;

/**
 * The web addresses of the trial registration service: the API that registers a trial online, and
 * the page where a trial is registered by hand when the API cannot be reached.
 */
public class HeadlessTrialAPI {
  public static final String JREBEL_ONLINE_REGISTRATION = "https://headless.vendor.example/public/api/registrations/add-jrebel-evaluation.php";
  public static final String JREBEL_OFFLINE_REGISTRATION = "http://vendor.example/software/jrebel/offline-registration/";
  /**
   * The setting that points the registration API at another address (a full URL), as
   * rebel.licensing.host/port do for the online account.
   */
  public static final String ONLINE_REGISTRATION_URL = "rebel.trial.registration.url";

  /** @return the address of the registration API: the setting's where it is set */
  public static String getOnlineRegistrationUrl() {
    String url = RebelConf.getProperty(ONLINE_REGISTRATION_URL);
    return url != null ? url : JREBEL_ONLINE_REGISTRATION;
  }
}
