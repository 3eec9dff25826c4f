package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

/**
 * The license info panel's rows: the license's type and source by name, and HTML whose colours the
 * panel swaps between light and dark mode by finding them in the label's text.
 */
public class LicenseInfoTextTest {

  @Test
  public void namesAndColouredHtml() {
    assertEquals("Dedicated", LicenseInfoFormatter.translateLicenseType(SDKLicenseInfo.LICENSE_TYPE_DEDICATED));
    assertEquals("License server", LicenseInfoFormatter.translateLicenseSource(SDKLicenseInfo.LICENSE_SOURCE_LSERVER2));
    assertEquals("Unknown (7)", LicenseInfoFormatter.translateLicenseType(7));
    assertEquals("Unknown (9)", LicenseInfoFormatter.translateLicenseSource(9));

    String active = HtmlUtils.html(HtmlUtils.fatColors("&nbsp;Active&nbsp;", "#1E6B33", "#C5E5CC"));
    assertTrue(active, active.startsWith("<html>") && active.contains("color:#1E6B33") && active.contains("background:#C5E5CC"));
    assertTrue(HtmlUtils.color("*", new Color(183, 29, 41)).contains("color:#B71D29"));
    assertEquals("&nbsp;&nbsp;", HtmlUtils.whiteSpace(2));
  }
}
