package org.zeroturnaround.jrebel.remoting;

import static org.junit.Assert.*;

import com.talnolio.jrebel.bouncycastle.crypto.PBEParametersGenerator;
import com.talnolio.jrebel.bouncycastle.crypto.digests.SHA256Digest;
import com.talnolio.jrebel.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import com.talnolio.jrebel.bouncycastle.crypto.macs.HMac;
import com.talnolio.jrebel.bouncycastle.crypto.params.KeyParameter;
import com.talnolio.jrebel.bouncycastle.util.encoders.Hex;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.GZIPOutputStream;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingIntegrationImpl;

/** The remoting endpoint's rules, in process: request checks, commit and rollback, key exchange. */
public class RemotingRulesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private static int modules;
  private final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
  private File classes;
  private String id;

  @Before
  public void module() throws Exception {
    classes = tmp.newFolder("WEB-INF", "classes");
    id = "rules" + modules++;
    Files.write(new File(classes, "rebel-remote.xml").toPath(), ("<rebel-remote><id>" + id + "</id></rebel-remote>").getBytes());
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }));
  }

  @After
  public void restore() {
    Thread.currentThread().setContextClassLoader(tccl);
  }

  @Test
  public void requestChecksCommitAndRollback() throws Exception {
    String tx = send(null, "x-rebel-transaction", "begin", "x-rebel-sessionId", "s").get("x-rebel-transactionId");
    assertEquals("ERR_MISSING_SESSION_ID", send(null, "x-rebel-transaction", "begin").get("x-rebel-response"));
    assertEquals("ERR_MISSING_FILEHASH", upload("A.txt", tx, null));
    assertEquals("ERR_TRANSACTION_ID_MISMATCH", upload("A.txt", "other", "h"));
    assertEquals("ERR_UNKNOWN", upload("../../Evil.txt", tx, "h"));
    assertEquals("OK", upload("A.txt", tx, "h"));
    assertEquals("OK", send(null, "x-rebel-transaction", "rollback", "x-rebel-transactionId", tx).get("x-rebel-response"));
    assertFalse(new File(classes, "A.txt").exists());

    tx = send(null, "x-rebel-transaction", "begin", "x-rebel-sessionId", "s").get("x-rebel-transactionId");
    upload("A.txt", tx, "h");
    send(null, "x-rebel-transaction", "commit", "x-rebel-transactionId", tx);
    assertTrue(new File(classes, "A.txt").exists());
    assertFalse(new File(tmp.getRoot(), "Evil.txt").exists());
  }

  @Test
  public void keyExchangeOpensEncryptedRequests() throws Exception {
    System.setProperty("rebel.remoting_password", "secret");
    try {
      String hash = RSAHelper.getSha1(id);
      assertEquals("OK", send(hash, "x-rebel-salt", "0a0b", "x-rebel-signature", sign("secret", hash, "0a0b")).get("x-rebel-response"));
      HashMap<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-transaction", "begin");
      headers.put("x-rebel-sessionId", "s");
      AESCipher cipher = new AESCipher(((KeyParameter) derive("secret", "0a0b").generateDerivedParameters(256)).getKey());
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      new ObjectOutputStream(buf).writeObject(headers);
      String answer = send(hash, "x-rebel-headers", Hex.toHexString(cipher.encrypt(buf.toByteArray()))).get("x-rebel-headers");
      Map<?, ?> decrypted = (Map<?, ?>) new ObjectInputStream(new ByteArrayInputStream(cipher.decrypt(Hex.decode(answer)))).readObject();
      assertEquals("SYNC_NEEDED", decrypted.get("x-rebel-response"));
    }
    finally {
      System.clearProperty("rebel.remoting_password");
    }
  }

  private static PKCS12ParametersGenerator derive(String password, String salt) {
    PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA256Digest());
    gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), Hex.decode(salt), 50000);
    return gen;
  }

  /** The IDE's handshake signature: HMAC-SHA256 of id and salt under the password's MAC key. */
  static String sign(String password, String id, String salt) {
    HMac mac = new HMac(new SHA256Digest());
    mac.init(derive(password, salt).generateDerivedMacParameters(512));
    byte[] msg = (id + salt).getBytes(), out = new byte[mac.getMacSize()];
    mac.update(msg, 0, msg.length);
    mac.doFinal(out, 0);
    return Hex.toHexString(out);
  }

  private String upload(String path, String tx, String hash) throws Exception {
    return send(null, "x-rebel-transactionId", tx, "x-rebel-path", path, "x-rebel-restype", "classpath",
        "x-rebel-optype", "add/change", "x-rebel-hash", hash).get("x-rebel-response");
  }

  /** Hands a request for this module (by id, or by hash where given) to the endpoint. */
  private Map<String, String> send(String hash, String... headers) throws Exception {
    final Map<String, String> req = new HashMap<String, String>(), resp = new HashMap<String, String>();
    req.put("x-rebel-id", hash == null ? id : hash);
    for (int i = 0; i < headers.length; i += 2)
      if (headers[i + 1] != null) req.put(headers[i], headers[i + 1]);
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(body)) {
      out.write("content".getBytes());
    }
    new RemotingIntegrationImpl().handle(new RemotingRequestFacade() {
      public String getHeader(String name) { return req.get(name); }
      public Enumeration getHeaderNames() { return Collections.enumeration(req.keySet()); }
      public InputStream getInputStream() { return new ByteArrayInputStream(body.toByteArray()); }
    }, new RemotingResponseFacade() {
      public void setHeader(String name, String value) { resp.put(name, value); }
      public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
    });
    return resp;
  }
}
