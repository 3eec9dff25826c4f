package com.talnolio.jrebel.remoting;

import static org.junit.Assert.*;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.remoting.RemotingPluginTest;

/** The IDE side against the agent's remoting endpoint in an embedded Jetty that serves the application's classes folder. */
public class RemotingClientTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void synchronizesTwoChangedFilesInOneTransactionRollsBackOnRefusalAndRefusesWrongPassword() throws Exception {
    final File classes = tmp.newFolder("app", "WEB-INF", "classes"), bin = tmp.newFolder("bin");
    write(classes, "rebel-remote.xml", "<rebel-remote><id>shop-ide</id></rebel-remote>");
    write(classes, "One.txt", "old");
    write(classes, "Same.txt", "same");
    write(bin, "One.txt", "one");
    write(bin, "Same.txt", "same");
    write(bin, "pkg/Two.txt", "two");
    Object server = RemotingPluginTest.startJetty(classes);
    System.setProperty("rebel.remoting_password", "secret");
    try {
      URL root = RemotingPluginTest.root(server);
      Configuration conf = new Configuration("shop-ide", Arrays.asList(new Dir(bin, ResType.classpath, null)), Collections.<Link>emptyList());
      final List<String> events = new ArrayList<String>();
      Transaction transaction = transaction(conf, root, "secret");
      transaction.addListener(new BaseEventListener() {
        public void fileUploaded(RebelAction action, boolean success) {
          events.add(action.rebelFile.getRemotePath() + " " + action.opType + " " + success);
        }
      });
      transaction.synchronize();

      assertNull(transaction.getException());
      Collections.sort(events);
      assertEquals(Arrays.asList("One.txt fileModified true", "pkg/Two.txt fileAdded true"), events);
      assertEquals("one", read(new URL(root, "One.txt")));
      assertEquals("two", read(new URL(root, "pkg/Two.txt")));

      write(bin, "One.txt", "changed");
      Configuration escaping = new Configuration("shop-ide", Arrays.asList(conf.getClassPaths().get(0), new Dir(bin, ResType.classpath, "../..")),
          Collections.<Link>emptyList());
      transaction(escaping, root, "secret").synchronize();
      assertEquals("one", read(new URL(root, "One.txt")));

      Transaction refused = transaction(conf, root, "wrong");
      refused.synchronize();
      assertEquals(RemotingException.ErrorCode.ERR_SIGNATURE_INVALID, refused.getErrorCode());
    }
    finally {
      System.clearProperty("rebel.remoting_password");
      server.getClass().getMethod("stop").invoke(server);
    }
  }

  private static Transaction transaction(Configuration conf, URL root, String password) throws Exception {
    RemoteServerConfiguration remote = new RemoteServerConfiguration("jetty", root.toURI(), password);
    return new Transaction(new Project("shop", conf, Arrays.asList(remote), null), remote);
  }

  private static void write(File dir, String name, String text) throws Exception {
    new File(dir, name).getParentFile().mkdirs();
    Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
  }

  private static String read(URL url) throws Exception {
    return new String(url.openStream().readAllBytes(), "UTF-8");
  }
}
