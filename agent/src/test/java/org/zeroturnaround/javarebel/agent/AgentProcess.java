package org.zeroturnaround.javarebel.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a child JVM started with the test agent jar (target/test-agent.jar), its output
 * (standard output and error, where the agent logs) collected line by line.
 */
public class AgentProcess implements AutoCloseable {

  public static final File TEST_AGENT_JAR = new File(System.getProperty("testAgentJar", "target/test-agent.jar"));

  private final Process process;
  private final List<String> lines = new ArrayList<String>();

  /** Runs {@code java -javaagent:<test agent jar> <args>}. */
  public AgentProcess(String... args) throws Exception {
    this(null, args);
  }

  public AgentProcess(File dir, String... args) throws Exception {
    this(new ProcessBuilder(javaCommand(args)).directory(dir));
  }

  /** Runs the process that the builder describes (e.g. a server's start script that passes the agent on). */
  public AgentProcess(ProcessBuilder builder) throws Exception {
    process = builder.redirectErrorStream(true).start();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
        for (String line; (line = in.readLine()) != null;) {
          System.out.println("  [child] " + line);
          synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
          }
        }
      }
      catch (Exception e) {
        // the process ended
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  private static List<String> javaCommand(String... args) {
    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-javaagent:" + TEST_AGENT_JAR.getAbsolutePath());
    cmd.addAll(Arrays.asList(args));
    return cmd;
  }

  /** @return the first line, from the first one on, that contains the text; fails after the timeout. */
  public String await(String text, int seconds) throws InterruptedException {
    long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
    synchronized (lines) {
      while (true) {
        for (String line : lines) {
          if (line.contains(text))
            return line;
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0)
          throw new AssertionError("No line with '" + text + "' within " + seconds + " s; output:\n" + String.join("\n", lines));
        lines.wait(left);
      }
    }
  }

  /** @return whether a line so far contains the text. */
  public boolean printed(String text) {
    synchronized (lines) {
      for (String line : lines) {
        if (line.contains(text))
          return true;
      }
      return false;
    }
  }

  public Process process() {
    return process;
  }

  public void close() throws Exception {
    process.destroy();
    if (!process.waitFor(20, TimeUnit.SECONDS))
      process.destroyForcibly().waitFor();
  }
}
