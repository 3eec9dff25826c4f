package org.zeroturnaround.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class VersionTest {

  @Test
  public void comparesNumbersThenQualifier() {
    assertTrue(new Version("5.1.10").isAfter(new Version("5.1.9")));
    assertEquals(new Version("2.0"), new Version(2, 0, 0, null));
    assertTrue(new Version("1.0-SNAPSHOT").isBefore(new Version("1.0")));
    assertTrue(new Version("1.0-M1").isBefore(new Version("1.0-M2")));
    // the checks of an installed agent: 5.0.1 and later have the statistics option
    assertTrue(new Version(5, 0, 1, null).compareTo(new Version("5.0.1")) <= 0);
    assertFalse(new Version(5, 0, 1, null).compareTo(new Version("5.0.0")) <= 0);
    assertTrue(new Version("2025.1.0-SNAPSHOT").isSnapshot());
    assertTrue(Version.isValidVersionFormat("3.0"));
    assertFalse(Version.isValidVersionFormat("nightly"));
  }
}
