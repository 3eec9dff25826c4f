package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * License details reported by a remote client. Every getter reads the remote client's current DTO
 * on each call, so values follow whatever that DTO currently holds.
 */
public final class RemoteLicenseInfo extends LicenseInfo {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

  private final RemoteLicenseClient remoteClient;

  private RemoteLicenseInfo(RemoteLicenseClient remoteClient) {
    super(LicenseSource.REMOTING);
    this.remoteClient = remoteClient;
    logger.info("Created LicenseInfo for remote licensing.");
  }

  @Override
  public Calendar getValidFrom() {
    String str = getDto().getValidFrom();
    // The DTO carries the date as epoch milliseconds in a string, for example "0" becomes the
    // epoch start. A missing value gives null, and a non-numeric value throws
    // NumberFormatException.
    return str != null ? com.talnolio.javarebel.CalendarUtils.toCalendar(Long.parseLong(str)) : null;
  }

  @Override
  public Calendar getValidUntil() {
    String str = getDto().getValidUntil();
    return str != null ? com.talnolio.javarebel.CalendarUtils.toCalendar(Long.parseLong(str)) : null;
  }

  @Override
  public String getClientGuid() {
    return getDto().getClientGuid();
  }

  @Override
  public String getLicenceType() {
    final LicenceType originalType = getOriginalType();
    // With typeId "131" this returns "BASE". An unrecognised id such as "200" gives "UNKNOWN" when
    // this license's own type is UNLICENSED, otherwise the superclass value. A missing typeId
    // yields "UNLICENSED", not "UNKNOWN".
    return originalType != null ? originalType.toString() : getType() == LicenceType.UNLICENSED ? "UNKNOWN" : super.getLicenceType();
  }

  public LicenceType getOriginalType() {
    String str = getDto().getTypeId();
    // A missing type id means UNLICENSED. Only an unrecognised id leads to null.
    return (str != null) ? typeFromId(Integer.parseInt(str)) : LicenceType.UNLICENSED;
  }

  private LicenceType typeFromId(int id) {
    logger.debug("getOriginalTypeByID. id = {}. This type = {}", id, getType());
    switch (id) {
      case 128:
        return LicenceType.UNLICENSED;
      case 129:
        return LicenceType.EVALUATION;
      case 130:
        return LicenceType.PERSONAL;
      case 131:
        return LicenceType.BASE;
      case 132:
        return LicenceType.ENTERPRISE;
      case 133:
        return LicenceType.FLOATING;
      case 134:
        return LicenceType.DEDICATED;
      case 135:
        return LicenceType.FULL;
      case 136:
        return LicenceType.MANAGED;
      default:
        //impossible to know
        return null;
    }
  }

  @Override
  public String getSource() {
    LicenseInfo.LicenseSource ls = getOriginalSource();
    return ls != null ? ls.toString() : super.getSource();
  }

  @Override
  public String getServerRandomness() {
    return getDto().getServerRandomness();
  }

  private String getSignature() {
    return getDto().getSignature();
  }

  public String getClientRandomness() {
    return getDto().getClientRandomness();
  }

  public String getServerVersion() {
    return getDto().getServerVersion();
  }

  public String getServerGuid() {
    return getDto().getServerGuid();
  }

  public String getSeatPoolType() {
    return getDto().getSeatPoolType();
  }

  private LicenseSource getOriginalSource() {
    final String str = getDto().getSourceId();
    // A missing source id gives null, so getSource falls back to the superclass value.
    return (str != null) ? sourceFromId(Integer.parseInt(str)) : null;
  }

  public int getSourceId() {
    final String str = getDto().getSourceId();
    // 0 stands for an absent source id. 0 is not one of the ids that sourceFromId maps.
    return (str != null) ? Integer.parseInt(str) : 0;
  }

  private LicenseInfo.LicenseSource sourceFromId(int id) {
    logger.debug("getOriginalSourceByID. id = {}. This source = {}", id, getLicenseSource());
    switch (id) {
      case 3:
        return LicenseInfo.LicenseSource.LICENSE_SERVER;
      case 4:
        return LicenseInfo.LicenseSource.LICENSE_FILE;
      // Ids 4 and 5 both map to LICENSE_FILE.
      case 5:
        return LicenseInfo.LicenseSource.LICENSE_FILE;
      case 1:
        return LicenseInfo.LicenseSource.MYJREBEL;
      default:
        //impossible to know
        return null;
    }
  }

  private RemoteLicenseDto getDto() {
    return remoteClient.getLicenseDto();
  }


}
