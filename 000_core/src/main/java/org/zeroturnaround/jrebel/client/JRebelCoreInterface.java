package org.zeroturnaround.jrebel.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * Runs the agent jar as a program (<code>java &lt;vm args&gt; -jar &lt;agent jar&gt; [command args]</code>)
 * with the java executable of the target JVM, in the agent home folder of this client
 * (<code>-Drebel.base</code>). Its Main-Class answers: with no command it writes
 * the bootstrap jar (<code>-Drebel.bootstrap=&lt;path&gt;</code>, or
 * <code>jrebel-bootstrap.jar</code> in <code>-Drebel.metadata.path</code>); with a licensing
 * command it prints the serialized result on stdout (exit code 0), the serialized exception
 * (exit code 2) or an error text on stderr (exit code 1).
 */
public class JRebelCoreInterface {

  private final String pathToJava;
  private final String jarPath;

  public JRebelCoreInterface(String pathToJava, String jarPath) {
    this.pathToJava = pathToJava;
    this.jarPath = jarPath;
  }

  public SafeExec.ExecResult executeCoreCommand(String[] vmArgs, String... commandArgs) throws IOException {
    return new SafeExec("UTF-8").exec(command(vmArgs, commandArgs));
  }

  public SafeExec.BinExecResult executeLicensingCommand(String[] vmArgs, String... commandArgs) throws IOException {
    return new SafeExec("UTF-8").execBinary(command(vmArgs, commandArgs));
  }

  private String[] command(String[] vmArgs, String[] commandArgs) {
    List<String> cmd = new ArrayList<String>();
    cmd.add(pathToJava);
    // the agent's home folder is the one this client uses
    cmd.add("-D" + JRebelCommon.REBEL_BASE + "=" + JRebelCommon.getUserHomeDir().getAbsolutePath());
    cmd.addAll(Arrays.asList(vmArgs));
    cmd.add("-jar");
    cmd.add(jarPath);
    cmd.addAll(Arrays.asList(commandArgs));
    return cmd.toArray(new String[cmd.size()]);
  }
}
