package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Seat count that is either unlimited, with a null count, or a fixed number.
 */
public final class LicenseSeats {

  private final boolean unlimited;
  private final Integer numberOfSeats;

  private LicenseSeats(boolean unlimited, Integer numberOfSeats) {
    this.unlimited = unlimited;
    this.numberOfSeats = numberOfSeats;
  }

  public static LicenseSeats ofSeats(int numberOfSeats) {
    return new LicenseSeats(false, numberOfSeats);
  }

  public static LicenseSeats ofUnlimited() {
    return new LicenseSeats(true, null);
  }

  public boolean isUnlimited() {
    return unlimited;
  }

  public Integer getNumberOfSeats() {
    return numberOfSeats;
  }

  public boolean hasMultipleSeats() {
    // Short-circuits when unlimited, so the null count is never unboxed. ofSeats(2) gives true,
    // ofSeats(1) gives false.
    return unlimited || numberOfSeats > 1;
  }

  private boolean isSingleSeat() {
    return !unlimited && numberOfSeats == 1;
  }

  public String toString() {
    return new ToStringBuilder(this)
            .append("unlimited", unlimited)
            .append("numberOfSeats", numberOfSeats)
            .toString();
  }

}
