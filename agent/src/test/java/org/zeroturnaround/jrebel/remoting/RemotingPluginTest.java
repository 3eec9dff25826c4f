package org.zeroturnaround.jrebel.remoting;

import static org.junit.Assert.*;
import static org.zeroturnaround.javarebel.agent.PatchingClassLoader.locationOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

/** An embedded Jetty whose class path holds the application's classes folder, with the remoting root hook. */
public class RemotingPluginTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void uploadsTwoFilesInOneTransactionAndRefusesWrongPassword() throws Exception {
    File classes = tmp.newFolder("app", "WEB-INF", "classes");
    Files.write(new File(classes, "rebel-remote.xml").toPath(), "<rebel-remote><id>shop</id></rebel-remote>".getBytes());
    Object server = startJetty(classes);
    try {
      URL root = root(server);
      HttpURLConnection begin = post(root, "", "x-rebel-id", "shop", "x-rebel-transaction", "begin", "x-rebel-sessionId", "s1");
      assertEquals("SYNC_NEEDED", begin.getHeaderField("x-rebel-response"));
      String tx = begin.getHeaderField("x-rebel-transactionId");
      for (String name : new String[] { "One.txt", "pkg/Two.txt" })
        assertEquals("OK", post(root, name, "x-rebel-id", "shop", "x-rebel-transactionId", tx, "x-rebel-path", name,
            "x-rebel-restype", "classpath", "x-rebel-optype", "add/change", "x-rebel-hash", "h").getHeaderField("x-rebel-response"));
      assertFalse(new File(classes, "One.txt").exists());
      post(root, "", "x-rebel-id", "shop", "x-rebel-transaction", "commit", "x-rebel-transactionId", tx);
      assertEquals("pkg/Two.txt", new String(new URL(root, "pkg/Two.txt").openStream().readAllBytes()));

      System.setProperty("rebel.remoting_password", "secret");
      String id = RSAHelper.getSha1("shop");
      assertEquals("ERR_AUTHORISATION_REQUIRED", post(root, "", "x-rebel-id", "shop", "x-rebel-transaction", "begin",
          "x-rebel-sessionId", "s1").getHeaderField("x-rebel-response"));
      assertEquals("ERR_SIGNATURE_INVALID", post(root, "", "x-rebel-id", id, "x-rebel-salt", "0a0b",
          "x-rebel-signature", RemotingRulesTest.sign("wrong", id, "0a0b")).getHeaderField("x-rebel-response"));
    }
    finally {
      System.clearProperty("rebel.remoting_password");
      server.getClass().getMethod("stop").invoke(server);
    }
  }

  @Test
  public void fileAddedThenDeletedInOneTransactionStaysDeleted() throws Exception {
    File classes = tmp.newFolder("app", "WEB-INF", "classes");
    Files.write(new File(classes, "rebel-remote.xml").toPath(), "<rebel-remote><id>cart</id></rebel-remote>".getBytes());
    Object server = startJetty(classes);
    try {
      URL root = root(server);
      String tx = post(root, "", "x-rebel-id", "cart", "x-rebel-transaction", "begin", "x-rebel-sessionId", "s1").getHeaderField("x-rebel-transactionId");
      assertEquals("OK", post(root, "One.txt", "x-rebel-id", "cart", "x-rebel-transactionId", tx, "x-rebel-path", "One.txt",
          "x-rebel-restype", "classpath", "x-rebel-optype", "add/change", "x-rebel-hash", "h").getHeaderField("x-rebel-response"));
      assertEquals("OK", post(root, "", "x-rebel-id", "cart", "x-rebel-transactionId", tx, "x-rebel-path", "One.txt",
          "x-rebel-restype", "classpath", "x-rebel-optype", "delete").getHeaderField("x-rebel-response"));
      post(root, "", "x-rebel-id", "cart", "x-rebel-transaction", "commit", "x-rebel-transactionId", tx);
      assertFalse(new File(classes, "One.txt").exists());
    }
    finally {
      server.getClass().getMethod("stop").invoke(server);
    }
  }

  /** Starts an embedded Jetty, with the agent's hooks, that serves and class-loads the application's classes folder. */
  public static Object startJetty(File classes) throws Exception {
    ClassLoader jetty = new PatchingClassLoader(Agent.start(RemotingPluginTest.class.getClassLoader(), RemotingPluginTest.class.getClassLoader()),
        locationOf("org.eclipse.jetty.server.Server"), locationOf("org.eclipse.jetty.http.HttpField"), locationOf("org.eclipse.jetty.io.EndPoint"),
        locationOf("org.eclipse.jetty.util.Callback"), classes.toURI().toURL());
    Class<?> handler = jetty.loadClass("org.eclipse.jetty.server.Handler");
    Object files = jetty.loadClass("org.eclipse.jetty.server.handler.ResourceHandler").newInstance();
    files.getClass().getMethod("setResourceBase", String.class).invoke(files, classes.getPath());
    Object handlers = jetty.loadClass("org.eclipse.jetty.server.handler.HandlerCollection").newInstance();
    handlers.getClass().getMethod("addHandler", handler).invoke(handlers, files);
    Object server = jetty.loadClass("org.eclipse.jetty.server.Server").getConstructor(int.class).newInstance(0);
    server.getClass().getMethod("setHandler", handler).invoke(server, handlers);
    server.getClass().getMethod("start").invoke(server);
    return server;
  }

  public static URL root(Object server) throws Exception {
    return new URL("http", "localhost", ((URI) server.getClass().getMethod("getURI").invoke(server)).getPort(), "/");
  }

  private static HttpURLConnection post(URL url, String body, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    for (int i = 0; i < headers.length; i += 2)
      c.setRequestProperty(headers[i], headers[i + 1]);
    try (GZIPOutputStream out = new GZIPOutputStream(c.getOutputStream())) {
      out.write(body.getBytes());
    }
    c.getResponseCode();
    return c;
  }
}
