package org.zeroturnaround.common.options;

/**
 * The turnaround time (one build and redeploy without JRebel) that the user picks on a slider,
 * told in words.
 */
public class TurnaroundTimeSliderOption {

  /** E.g. 45 gives "45 seconds", 90 gives "1 minute 30 seconds", 600 gives "10 minutes". */
  public static String asText(int seconds) {
    int minutes = seconds / 60;
    int rest = seconds % 60;
    if (minutes == 0)
      return count(rest, "second");
    return rest == 0 ? count(minutes, "minute") : count(minutes, "minute") + " " + count(rest, "second");
  }

  private static String count(int n, String unit) {
    return n + " " + unit + (n == 1 ? "" : "s");
  }
}
