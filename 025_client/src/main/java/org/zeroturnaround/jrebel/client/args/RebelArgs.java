/*
 * Static factories that build the JVM launch arguments for running an application under JRebel:
 * the Java or native agent, a prepended boot classpath, and `-D` system properties for
 * configuration, logging, IDE details, workspace paths and HTTP or SOCKS proxies. Each method
 * wraps its input in an `Arg` object and keeps no state. The only shared values are the two public
 * static argument constants.
 */
package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.zeroturnaround.common.Pair;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgOpaque;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class RebelArgs {

  /**
   * A bare flag with no separator or value, unlike the key-separator-value triples built elsewhere
   * in this class.
   */
  public static ArgOpaque NOVERIFY = Arg.simple("-noverify");
  /** Disables class data sharing with <code>-Xshareclasses:none</code>. */
  public static ArgTriple<String> SHARECLASSES_NONE = Arg.triple("-Xshareclasses", ":", "none").withValuesMatching("none");

  public static ArgTriple<String> configFile(JRebelConfiguration jRebelConfig) {
    return Arg.propertyWithPath("rebel.properties", jRebelConfig.getConfigurationFile());
  }

  public static ArgTriple<String> agent(File rebelJar) {
    // The attached pattern needs the value to end in `jrebel.jar`. For example,
    // `/opt/jrebel/jrebel.jar` matches, while `/opt/jrebel/jrebel-bootstrap.jar` does not, because
    // it ends in `bootstrap.jar`.
    return Arg.tripleWithPath("-javaagent", ":", rebelJar).withValuesMatching(".*jrebel\\.jar");
  }

  public static ArgTriple<Pair<String, String[]>> nativeAgent(File rebelLib) {
    // Native agent form for the platform library. The pattern matches `libjrebel`, `jrebel32.dll`
    // or `jrebel64.dll` anywhere in the value, so both the Unix and the Windows library names are
    // accepted.
    return Arg.agentWithPaths("-agentpath", ":", rebelLib).withValuesMatching(".*(libjrebel|jrebel32\\.dll|jrebel64\\.dll).*");
  }

  public static ArgTriple<String[]> bootClasspath(File... cp) {
    // Builds `-Xbootclasspath/p` with a `:` separator from any number of files. A generated jar
    // such as `_jrebel_bootstrap_123.jar` satisfies the pattern, because `bootstrap` follows
    // `jrebel` in its name.
    return Arg.tripleWithPaths("-Xbootclasspath/p", ":", cp).withValuesMatching(".*jrebel.*bootstrap.*");
  }

  public static ArgTriple<String> notificationUrl(String url) {
    return Arg.property("rebel.notification.url", url);
  }

  /** Passes the configured logging option */
  public static ArgTriple<String> rebelLog(JRebelConfiguration jRebelConfig) {
    // Passes on whatever option object the configuration holds for logging, rather than building a
    // fixed property here.
    return Arg.option(jRebelConfig.rebelLog());
  }

  /** Sets the system property rebel.log to true */
  public static ArgTriple<String> rebelLogDebug() {
    return Arg.property("rebel.log", "true");
  }

  /** Sets the log file name */
  public static ArgTriple<String> logFile(JRebelConfiguration jRebelConfig) {
    // The configuration's `logFile()` value is cast to `Option` so that it can be handed to
    // `optionWithPath`.
    return Arg.optionWithPath((Option) jRebelConfig.logFile());
  }

  public static ArgTriple<String> rebelWorkspacePath(File path) {
    return Arg.propertyWithPath("rebel.workspace.path", path);
  }

  public static ArgTriple<String> rebelEnvIde(String rebelEnvIDEName) {
    return Arg.property("rebel.env.ide", rebelEnvIDEName);
  }

  public static ArgTriple<String> rebelEnvIdeProduct(String rebelEnvIDEProduct) {
    return Arg.property("rebel.env.ide.product", rebelEnvIDEProduct);
  }

  public static ArgTriple<String> rebelEnvIdeVersion(String rebelEnvIDEVersion) {
    return Arg.property("rebel.env.ide.version", rebelEnvIDEVersion);
  }
  
  public static ArgTriple<String> rebelEnvIdePluginVersion(String rebelEnvIDEIntegrationVersion) {
    return Arg.property("rebel.env.ide.plugin.version", rebelEnvIDEIntegrationVersion);
  }

  public static ArgTriple<String> rebelMetadataPath(File path) {
    return Arg.propertyWithPath("rebel.metadata.path", path);
  }

  public static ArgTriple<String> rebelBasePath(File path) {
    return Arg.propertyWithPath("rebel.base", path);
  }

  public static ArgTriple<String> httpProxyHost(String proxyHost) {
    // The standard Java networking properties are used here, so proxy settings reach the launched
    // JVM's HTTP connections. The port stays a string and is not checked as a number.
    return Arg.property("http.proxyHost", proxyHost);
  }

  public static ArgTriple<String> httpProxyPort(String port) {
    return Arg.property("http.proxyPort", port);
  }

  public static ArgTriple<String> httpNonProxyHosts(String nonProxyHosts) {
    return Arg.property("http.nonProxyHosts", nonProxyHosts);
  }

  public static ArgTriple<String> socksProxyHost(String socksProxyHost) {
    // SOCKS properties use the standard unprefixed names `socksProxyHost` and `socksProxyPort`.
    return Arg.property("socksProxyHost", socksProxyHost);
  }

  public static ArgTriple<String> socksProxyPort(String socksProxyPort) {
    return Arg.property("socksProxyPort", socksProxyPort);
  }
}
