package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Collects the launch arguments that install the agent of a JRebel into a JVM.
 */
public class RebelArgsBuilder {

  private final JRebel jrebel;
  public final ArgChanges changes = new ArgChanges();

  public RebelArgsBuilder(JRebel jrebel) {
    this.jrebel = jrebel;
  }

  /** <code>-javaagent:&lt;agent jar&gt;</code> */
  public void javaagent() {
    changes.add(RebelArgs.agent(jrebel.getJarFile()));
  }

  /** The bootstrap jar and the agent jar on the boot class path. */
  public void bootClasspathWithAgentJar(File bootstrapJar) {
    changes.add(RebelArgs.bootClasspath(bootstrapJar, jrebel.getJarFile()));
  }

  /** The bootstrap jar alone on the boot class path (the agent jar comes with -javaagent). */
  public void bootClasspathWithoutAgentJar(File bootstrapJar) {
    changes.add(RebelArgs.bootClasspath(bootstrapJar));
  }

  public void noverify() {
    changes.add(RebelArgs.NOVERIFY);
  }

  /** <code>-noverify</code> where this agent needs it beside -javaagent. */
  public void optNoverify() {
    if (jrebel.needsNoVerifyWithJavaagent())
      noverify();
  }

  /** The agent reads this configuration file. */
  public void forceConfig(JRebelConfiguration config) {
    changes.add(RebelArgs.configFile(config));
  }

  /** The proxy of this JVM, passed on to the agent. */
  public void proxySettings(JRebelConfiguration config) {
    changes.merge(getProxyArgs());
  }

  public void merge(ArgChanges other) {
    changes.merge(other);
  }

  public ArgChanges getChanges() {
    return changes;
  }

  /** @return the proxy system properties set in this JVM, as arguments for the child JVM */
  public static ArgChanges getProxyArgs() {
    ArgChanges result = new ArgChanges();
    if (System.getProperty("http.proxyHost") != null)
      result.add(RebelArgs.httpProxyHost(System.getProperty("http.proxyHost")));
    if (System.getProperty("http.proxyPort") != null)
      result.add(RebelArgs.httpProxyPort(System.getProperty("http.proxyPort")));
    if (System.getProperty("http.nonProxyHosts") != null)
      result.add(RebelArgs.httpNonProxyHosts(System.getProperty("http.nonProxyHosts")));
    if (System.getProperty("socksProxyHost") != null)
      result.add(RebelArgs.socksProxyHost(System.getProperty("socksProxyHost")));
    if (System.getProperty("socksProxyPort") != null)
      result.add(RebelArgs.socksProxyPort(System.getProperty("socksProxyPort")));
    return result;
  }
}
