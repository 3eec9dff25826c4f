package org.zeroturnaround.javarebel.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.MetricsFactory;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * The agent jar run as a program ({@code java -jar <agent jar>}), as the client library runs it
 * with the java executable of the JVM it prepares a launch for.
 * <ul>
 * <li>With no arguments it writes the bootstrap jar: the boot classes that the plug-ins patch, as
 * patched for this JVM, to {@code -Drebel.bootstrap=<path>}, else to {@code jrebel-bootstrap.jar}
 * in {@code -Drebel.metadata.path} (by default the agent's home folder).</li>
 * <li>With a licensing command ({@code getCurrentLicense, activateFromKey <key> [email],
 * activateFromFile <file>, validateFromKey <key>, validateFromFile <file>, goOffline [days],
 * goOnline, reserveSeat, getPendingStatus, sendActivationMessage}) it answers
 * from the agent's licensing: exit code 0 and the serialized licence info on stdout; 2 and the
 * serialized {@link ActivationException} on stdout; 1 and a message on stderr for any other
 * failure. Everything else the agent prints goes to stderr.</li>
 * <li>{@code sendActivationMessage}, which the client runs once a licence is activated, reports
 * the activation of the current licence through the reporting ({@code rebel.metrics.url}), and
 * answers the licence with what couldn't be sent as its extra properties
 * ({@link #REGISTER_ISSUE}, {@link #ACTIVATE_ISSUE}).</li>
 * </ul>
 */
public class Main {

  public static final String BOOTSTRAP_JAR = "jrebel-bootstrap.jar";
  /** Extra properties of the licence that sendActivationMessage answers: why a step wasn't sent. */
  public static final String REGISTER_ISSUE = "mixpanel-browser-issue";
  public static final String ACTIVATE_ISSUE = "mixpanel-core-issue";

  public static void main(String[] args) {
    PrintStream out = System.out;
    System.setOut(System.err);
    if (args.length == 0 || args[0].length() == 0) {
      System.exit(writeBootstrap(out));
    }
    else {
      System.exit(runLicensingCommand(args, out));
    }
  }

  static int writeBootstrap(PrintStream out) {
    String path = System.getProperty("rebel.bootstrap");
    File target = path != null ? new File(path)
        : new File(System.getProperty("rebel.metadata.path", JRebelCommon.getUserHomeDir().getPath()), BOOTSTRAP_JAR);
    try {
      int count = writeBootstrap(target);
      out.println("Wrote " + target.getAbsolutePath() + " with " + count + " patched boot classes for Java " + System.getProperty("java.version"));
      return 0;
    }
    catch (Exception e) {
      e.printStackTrace();
      return 1;
    }
  }

  /**
   * Starts the plug-ins as the agent does, behind its licence check, and writes each boot class that a plug-in registered a
   * processor for, where this JVM has it, patched.
   *
   * @return the number of classes written
   */
  static int writeBootstrap(File target) throws IOException {
    // as at the agent's start, no plug-in patches anything without a licence: the jar is then empty
    AgentIntegration integration = Agent.acquireLicense()
        ? Agent.start(Main.class.getClassLoader(), ClassLoader.getSystemClassLoader()) : new AgentIntegration();
    File dir = target.getAbsoluteFile().getParentFile();
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IOException("Can't create " + dir);
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Created-By", "java " + System.getProperty("java.version"));
    int count = 0;
    JarOutputStream jar = new JarOutputStream(new FileOutputStream(target), manifest);
    try {
      for (String className : integration.getBootClassNames()) {
        String resource = className.replace('.', '/') + ".class";
        InputStream in = ClassLoader.getSystemResourceAsStream(resource);
        if (in == null)
          continue;
        byte[] bytes = IoUtil.getBytesAndClose(in);
        byte[] patched = integration.process(null, className, bytes);
        if (patched != null && !Arrays.equals(patched, bytes)) {
          jar.putNextEntry(new JarEntry(resource));
          jar.write(patched);
          jar.closeEntry();
          count++;
        }
      }
    }
    finally {
      jar.close();
    }
    return count;
  }

  static int runLicensingCommand(String[] args, PrintStream out) {
    String cmd = args[0];
    String arg1 = args.length > 1 && args[1].length() > 0 ? args[1] : null;
    String arg2 = args.length > 2 && args[2].length() > 0 ? args[2] : null;
    try {
      Licensing licensing = LicensingFactory.getInstance();
      SDKLicenseInfo result;
      if ("getCurrentLicense".equals(cmd))
        result = currentLicense(licensing);
      else if ("activateFromKey".equals(cmd))
        result = licensing.activateFromKey(arg1, arg2);
      else if ("activateFromFile".equals(cmd))
        result = licensing.activateFromFile(new File(arg1));
      else if ("validateFromKey".equals(cmd))
        result = licensing.validateFromKey(arg1);
      else if ("validateFromFile".equals(cmd))
        result = licensing.validateFromFile(new File(arg1));
      else if ("reserveSeat".equals(cmd))
        result = licensing.reserveSeat();
      else if ("goOffline".equals(cmd)) {
        licensing.goOffline(arg1 == null ? 1 : Integer.parseInt(arg1));
        result = currentLicense(licensing);
      }
      else if ("goOnline".equals(cmd)) {
        licensing.goOnline();
        result = currentLicense(licensing);
      }
      else if ("sendActivationMessage".equals(cmd)) {
        result = currentLicense(licensing);
        result.setExtra(sendActivationMessage(result));
      }
      else if ("getPendingStatus".equals(cmd))
        // the status travels as the fault code of an ActivationException, as the client reads it
        throw new ActivationException(licensing.getPendingStatus(), null);
      else {
        System.err.print("Unknown licensing command: " + cmd);
        return 1;
      }
      byte[] bytes = serialize(result);
      out.write(bytes, 0, bytes.length);
      out.flush();
      return 0;
    }
    catch (ActivationException e) {
      byte[] bytes = serialize(e);
      out.write(bytes, 0, bytes.length);
      out.flush();
      return 2;
    }
    catch (Throwable t) {
      System.err.print(t);
      return 1;
    }
  }

  /**
   * The state of the licence as the client reads it: where the licensing finds no licence, an
   * invalid licence info with the reason; a pending activation or an expired licence stays an
   * exception.
   */
  private static SDKLicenseInfo currentLicense(Licensing licensing) throws ActivationException {
    try {
      return licensing.getCurrentLicense();
    }
    catch (ActivationException e) {
      if (e instanceof ExpiredLicenseException || (e.getFaultCode() >= ActivationException.REBEL_CLIENT_PENDING
          && e.getFaultCode() <= ActivationException.CONFIRMATION_EMAIL_FAILED))
        throw e;
      return e.getLicenseInfo() != null ? e.getLicenseInfo()
          : new SDKLicenseInfoImpl.Builder().valid(false).errorMessage(e.getFaultString()).build();
    }
  }

  /** Sends the registration and the activation of the licence; each step that fails is kept with its reason. */
  private static Properties sendActivationMessage(SDKLicenseInfo info) {
    final Properties errors = new Properties();
    MetricsFactory.getInstance().sendActivationMessage(info, new MessagingErrorCallback() {
      public void callback(ReportMessage message, Exception e) {
        errors.setProperty(REGISTER_ISSUE, String.valueOf(e));
      }
    }, new MessagingErrorCallback() {
      public void callback(ReportMessage message, Exception e) {
        errors.setProperty(ACTIVATE_ISSUE, String.valueOf(e));
      }
    });
    return errors;
  }

  private static byte[] serialize(Object o) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(o);
      out.close();
      return bytes.toByteArray();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

}
