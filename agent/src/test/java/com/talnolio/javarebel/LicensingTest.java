package com.talnolio.javarebel;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.RebelHome;

import standin.licensing.LicenseServerStandIn;

/** The licence check as the agent's start makes it, and the rules it rests on. */
public class LicensingTest {

  @ClassRule
  public static RebelHome tmp = new RebelHome();

  private final Licensing licensing = LicensingFactory.getInstance();

  @After
  public void clearSettings() {
    System.clearProperty("rebel.license_server");
    System.clearProperty("rebel.license");
    System.clearProperty("rebel.preferred.license");
    licensing.setProxyProvider(null);
  }

  private File licenceFile(String product, byte[] signature) throws Exception {
    String text = "uid=1\nname=Test\nlicenseType=FULL\nproduct=" + product + "\n";
    File f = tmp.newFile();
    Files.write(f.toPath(), ("license=" + Base64.encodeBase64String(text.getBytes(StandardCharsets.UTF_8)) + "\nsignature="
        + (signature == null ? "" : Base64.encodeBase64String(signature)) + "\n").getBytes(StandardCharsets.UTF_8));
    return f;
  }

  @Test
  public void startWithoutLicenceEnablesNoPlugin() throws Exception {
    try {
      licensing.getCurrentLicense();
      fail();
    }
    catch (ActivationException e) {
      assertEquals("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND", e.getMessage());
    }
    // returns before it touches the instrumentation: no plug-in, no transformer
    Agent.premain(null, null);
  }

  @Test
  public void unsignedOrTamperedLicenceFileRefused() throws Exception {
    for (byte[] signature : new byte[][] { null, Base64Codec.randomBytes(128) }) {
      File f = licenceFile("JRebel", signature);
      try {
        licensing.activateFromFile(f);
        fail();
      }
      catch (ActivationException e) {
        assertEquals(ActivationException.INVALID_LICENSE, e.getFaultCode());
      }
      System.setProperty("rebel.license", f.getPath());
      Agent.premain(null, null);
    }
    assertFalse(new File(tmp.getRoot(), "jrebel.lic").exists());
    try {
      licensing.activateFromFile(new File(tmp.getRoot(), "none.lic"));
      fail();
    }
    catch (ActivationException e) {
      assertEquals(ActivationException.FILE_DOES_NOT_EXIST, e.getFaultCode());
    }
  }

  @Test
  public void licenceServerRefusesSeatAndOfflineLease() throws Exception {
    try (LicenseServerStandIn server = new LicenseServerStandIn("SEATS_EXHAUSTED")) {
      System.setProperty("rebel.license_server", server.getUrl());
      licensing.setProxyProvider(null);
      try {
        licensing.reserveSeat();
        fail();
      }
      catch (ActivationException e) {
        assertEquals(ActivationException.LS_CONNECT_FAILURE, e.getFaultCode());
        assertEquals("No free seats available on the License Server.", e.getMessage());
      }
      try {
        licensing.goOffline(7);
        fail();
      }
      catch (ActivationException e) {
        assertEquals("No free seats available on the License Server.", e.getMessage());
      }
      assertFalse(LeaseManager.hasOfflineToken());
      licensing.goOnline(); // no offline seat to give back
      Agent.premain(null, null);
      assertTrue(server.requests.contains("POST /group/jrebel/leases"));
    }
  }

  @Test
  public void sourcesInOrderAndARefusalEndsTheChain() throws Exception {
    try (LicenseServerStandIn server = new LicenseServerStandIn("SEATS_EXHAUSTED")) {
      System.setProperty("rebel.license_server", server.getUrl());
      System.setProperty("rebel.license", licenceFile("RebelSuite", null).getPath());
      licensing.setProxyProvider(null);
      for (String preferred : new String[] { "0", "1" }) {
        System.setProperty("rebel.preferred.license", preferred);
        server.requests.clear();
        try {
          licensing.getCurrentLicense();
          fail();
        }
        catch (ActivationException e) {
          assertEquals("This license can only be used with the License Server.", e.getMessage());
        }
        // the licence file first: the server is never asked; the server first: asked, then the file
        assertEquals("1".equals(preferred), !server.requests.isEmpty());
      }
    }
  }

  @Test
  public void leaseCountsOnlySignedAndInItsTime() {
    Calendar now = Calendar.getInstance();
    Calendar past = (Calendar) now.clone();
    past.add(Calendar.DAY_OF_MONTH, -2);
    Calendar future = (Calendar) now.clone();
    future.add(Calendar.DAY_OF_MONTH, 5);
    ServerLease forged = new ServerLease.Builder().leaseId(1L).clientRandomness("a").serverRandomness("b")
        .signature(Base64Codec.randomBytes(128)).validFrom(past).validUntil(future).build();
    assertFalse(forged.isSignatureValid());
    assertFalse(forged.isValid());
    assertFalse(SignatureVerifier.verify("x".getBytes(), new byte[0]));
    // a stored offline lease that doesn't count is dropped, not used
    LicensePreferences.saveLease(new ServerLease.Builder().leaseId(2L).signature(new byte[0]).validFrom(past).validUntil(past).build());
    assertTrue(LeaseManager.hasOfflineToken());
    assertNull(LeaseManager.getInstance().loadOfflineLease());
    assertFalse(LeaseManager.hasOfflineToken());
    // nothing to renew without a lease in force; a lease held is renewed halfway through its time, a minute apart at least
    assertFalse(LeaseManager.getInstance().updateLease());
    long t = now.getTimeInMillis();
    assertEquals(5 * 24 * 3600000L / 2, LeaseManager.updateDelay(forged, t), 1000);
    assertEquals(60000L, LeaseManager.updateDelay(forged, future.getTimeInMillis() - 1000));
  }

  @Test
  public void proxyChosenPerUrl() throws Exception {
    ProxyProvider provider = new ProxyProvider() {
      public ProxySettings getProxyFor(URL url) {
        return url.getHost().equals("ls.example") ? new ProxySettings("localhost", 3128, "u", "p".toCharArray()) : null;
      }
    };
    assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 3128)),
        new ProviderProxySelector(provider).select(new URI("http://ls.example/group")).get(0));
    assertEquals(Proxy.NO_PROXY, new ProviderProxySelector(provider).select(new URI("http://other.example/")).get(0));
    assertEquals("u", new ProviderCredentialsProvider(provider).getCredentials(new AuthScope("ls.example", 80)).getUserPrincipal().getName());
  }
}
