package com.talnolio.licensing;

/**
 * Kind of seat pool a licence server licence gives seats from.
 */
public enum ServerLicenseType {
  LS_FLOATING(0), LS_MANAGED(1);

  private final int code;

  ServerLicenseType(int code) {
    this.code = code;
  }

  public Integer getCode() {
    return code;
  }
}
