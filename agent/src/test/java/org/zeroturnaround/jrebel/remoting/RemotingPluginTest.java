package org.zeroturnaround.jrebel.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

/** An embedded Jetty application (its classes folder on the server's class path) with the remoting root hook. */
public class RemotingPluginTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void uploadsTwoFilesInOneTransactionAndRefusesWrongPassword() throws Exception {
    File web = tmp.newFolder("app"), classes = new File(web, "WEB-INF/classes");
    classes.mkdirs();
    Files.write(new File(classes, "rebel-remote.xml").toPath(), "<rebel-remote><id>shop</id></rebel-remote>".getBytes());

    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader jetty = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("org.eclipse.jetty.server.Server"),
        PatchingClassLoader.locationOf("org.eclipse.jetty.http.HttpField"), PatchingClassLoader.locationOf("org.eclipse.jetty.io.EndPoint"),
        PatchingClassLoader.locationOf("org.eclipse.jetty.util.Callback"), classes.toURI().toURL());
    Class<?> handler = jetty.loadClass("org.eclipse.jetty.server.Handler");
    Object files = jetty.loadClass("org.eclipse.jetty.server.handler.ResourceHandler").newInstance();
    files.getClass().getMethod("setResourceBase", String.class).invoke(files, classes.getPath());
    Object handlers = jetty.loadClass("org.eclipse.jetty.server.handler.HandlerCollection").newInstance();
    handlers.getClass().getMethod("addHandler", handler).invoke(handlers, files);
    Object server = jetty.loadClass("org.eclipse.jetty.server.Server").getConstructor(int.class).newInstance(0);
    server.getClass().getMethod("setHandler", handler).invoke(server, handlers);
    server.getClass().getMethod("start").invoke(server);
    try {
      URI uri = (URI) server.getClass().getMethod("getURI").invoke(server);
      URL root = new URL("http", "localhost", uri.getPort(), "/");

      HttpURLConnection begin = post(root, null, "x-rebel-id", "shop", "x-rebel-transaction", "begin", "x-rebel-sessionId", "s1");
      assertEquals("SYNC_NEEDED", begin.getHeaderField("x-rebel-response"));
      String tx = begin.getHeaderField("x-rebel-transactionId");
      for (String name : new String[] { "One.txt", "pkg/Two.txt" }) {
        HttpURLConnection upload = post(root, name.getBytes(), "x-rebel-id", "shop", "x-rebel-transactionId", tx, "x-rebel-path", name,
            "x-rebel-restype", "classpath", "x-rebel-optype", "add/change", "x-rebel-hash", IoUtil.getMd5(write(name)));
        assertEquals("OK", upload.getHeaderField("x-rebel-response"));
      }
      assertFalse(new File(classes, "One.txt").exists());
      assertEquals("OK", post(root, null, "x-rebel-id", "shop", "x-rebel-transaction", "commit", "x-rebel-transactionId", tx).getHeaderField("x-rebel-response"));
      assertEquals("pkg/Two.txt", read(new URL(root, "pkg/Two.txt").openStream()));

      System.setProperty("rebel.remoting_password", "secret");
      assertEquals("ERR_AUTHORISATION_REQUIRED", post(root, null, "x-rebel-id", "shop", "x-rebel-transaction", "begin", "x-rebel-sessionId", "s1").getHeaderField("x-rebel-response"));
      assertEquals("ERR_SIGNATURE_INVALID", post(root, null, "x-rebel-id", RSAHelper.getSha1("shop"), "x-rebel-salt", "0a0b",
          "x-rebel-signature", RemotingRulesTest.sign("wrong", RSAHelper.getSha1("shop"), "0a0b")).getHeaderField("x-rebel-response"));
    }
    finally {
      System.clearProperty("rebel.remoting_password");
      server.getClass().getMethod("stop").invoke(server);
    }
  }

  private File write(String name) throws Exception {
    File f = tmp.newFile(name.replace('/', '_'));
    Files.write(f.toPath(), name.getBytes());
    return f;
  }

  static HttpURLConnection post(URL url, byte[] body, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    for (int i = 0; i < headers.length; i += 2)
      c.setRequestProperty(headers[i], headers[i + 1]);
    OutputStream out = new GZIPOutputStream(c.getOutputStream());
    out.write(body == null ? new byte[0] : body);
    out.close();
    c.getResponseCode();
    return c;
  }

  static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
