package com.talnolio.licensing;

/**
 * Kind of seat a licence server gives: from a floating or a managed pool.
 */
public enum SeatType {
  LS_FLOATING(0), LS_MANAGED(1);

  private final int code;

  SeatType(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
