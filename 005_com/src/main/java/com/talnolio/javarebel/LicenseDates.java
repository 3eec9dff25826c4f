package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * The validity a licence without its own dates gets: the day it is used.
 */
final class LicenseDates {

  static Calendar defaultValidFrom() {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  static Calendar defaultValidUntil() {
    Calendar c = defaultValidFrom();
    c.add(Calendar.DAY_OF_MONTH, 1);
    return c;
  }
}
