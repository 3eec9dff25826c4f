/*
 * Wraps an agent jar file through JRebelJar and answers questions about it: its flavour, its
 * version, and which features that version supports. The griffin flag and the Version are computed
 * once on first use and then kept. The most involved part, getInstallationArgs, builds the JVM
 * argument changes for a given JavaVM in one of three shapes: griffin gets a bootstrap jar without
 * the agent jar plus a javaagent arg; a VM that needsRebelBootstrap gets a bootstrap jar with the
 * agent jar plus noverify; any other VM gets javaagent plus optional noverify. Bootstrap jars come
 * from JRebelBootstrapUtil and are stored under the user home dir in BOOTSTRAP_CACHE_DIR.
 */
package org.zeroturnaround.jrebel.client;

import com.talnolio.jrebel.conf.bus.plugin.PluginCache;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.args.RebelArgsBuilder;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrapUtil;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingSameProcess;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Entry-point bean for JRebel. Contains the basic information and operations about
 * the JRebel installation itself.
 */
public class JRebel {

  /**
   * Subdirectory of the user home dir, resolved by getBootstrapCacheDir, where generated bootstrap
   * jars are written.
   */
  protected static final String BOOTSTRAP_CACHE_DIR = "bootcache";

  private final JRebelJar jrebelJar;
  /**
   * Null means not yet computed; isGriffin fills it on first call.
   */
  private Boolean griffin = null;
  /**
   * Null until getVersion first reads it from the jar.
   */
  private Version version = null;

  public JRebel(File jarFile) {
    jrebelJar = new JRebelJar(jarFile);
  }

  /**
   * @return jar file of this JRebel.
   */
  public File getJarFile() {
    return jrebelJar.getFile();
  }

  /**
   * @return returns true if JRebel is embedded to the application instead of javaagent.
   */
  public boolean isEmbedded() {
    return false;
  }

  /**
   * @return returns the implementation version of this JRebel.
   */
  public String getImplementationVersion() {
    // Title and version joined by a dash, e.g. title "T" and version "1.2" give "T-1.2"; together
    // with the java path this string keys the bootstrap cache.
    return jrebelJar.getImplementationTitle()+"-" + jrebelJar.getImplementationVersionString();
  }

  /**
   * @return returns true if this JRebel is griffin-flavor.
   */
  public synchronized boolean isGriffin() {
    // Synchronized so concurrent first calls fill the flag once; the match is case-sensitive, and
    // a null implementation name gives false.
    if (griffin == null)
      griffin = "Griffin".equals(jrebelJar.getJRebelImplementation());
    return griffin;
  }

  /**
   * @return the local reference manual url if it exists.
   */
  public URL getLocalReferenceManualUrl() {
    // The manual is looked for at <jar's dir>/doc/index.html.
    File docDir = new File(getJarFile().getParent(), "doc");
    File manual = new File(docDir, "index.html");
    try {
      // Null both when the file is missing and when the URL cannot be built.
      return manual.exists() ? manual.toURI().toURL() : null;
    } catch (MalformedURLException e) {
      return null;
    }
  }

  public File getJRebelJarCopyDir() {
    return JRebelCommon.getUserHomeDir();
  }

  public File getBootstrapCacheDir() {
    return new File(JRebelCommon.getUserHomeDir(), BOOTSTRAP_CACHE_DIR);
  }

  /**
   * @return the licensing instance of this JRebel installation.
   */
  public JRebelLicensing getLicensing(JRebelConfiguration config) {
    // The jar is copied into the user home dir first, and licensing is then given the copied file,
    // not the original.
    jrebelJar.copyTo(getJRebelJarCopyDir());
    return new JRebelLicensingSameProcess(config, jrebelJar.getCopiedFile(), JRebel.class.getClassLoader(),
        JRebelClientAdapter.getInstance().getClientSettings().getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE));
  }

  /**
   * @return the core-interface instance of this jrebel installation.
   */
  public JRebelCoreInterface getCoreInterface(String pathToJava) {
    // The core interface gets the jar's absolute path together with the java executable path.
    return new JRebelCoreInterface(pathToJava, getJarFile().getAbsolutePath());
  }

  public File getBootstrapJarFile(String pathToJava, ProgressMonitor monitor) throws Exception {
    // getBootstrapPath either reuses a cached jar for this java path or generates a new one,
    // reporting progress through the monitor.
    return new File(JRebelBootstrapUtil.getBootstrapPath(this, pathToJava, monitor));
  }

  /**
   * @return a collection of info data about each of the plugins.
   */
  public Collection<PluginInfo> getPluginInfos() {
    // Cached infos are tried first; only when the cache returns null are they read from the jar
    // itself.
    Collection<PluginInfo> pluginInfos = PluginCache.loadAllInfos(getJarFile());
    if (pluginInfos == null) {
      pluginInfos = PluginUtil.readAllInfos(getJarFile());
    }
    return pluginInfos;
  }

  public Version getVersion() {
    if (version == null)
      version = jrebelJar.getVersion();
    return version;
  }

  public String getVersionString() {
    return jrebelJar.getVersionString();
  }

  public String getFullVersionString() {
    return jrebelJar.getFullVersionString();
  }

  public boolean needsNoVerifyWithJavaagent() {
    // E.g. a non-griffin version 3.x gives true, 4.0 gives false, and griffin always gives false.
    return !isGriffin() && getVersion().getMajor() < 4;
  }

  public boolean hasStatisticsOption() {
    // compareTo <= 0 means the installed version is at least 5.0.1, so 5.0.0 gives false and 5.1.0
    // gives true.
    return new Version(5, 0, 1, null).compareTo(getVersion()) <= 0; // (5.0.1...)
  }

  public boolean hasActivationAPI() {
    return new Version(5, 1, 4, null).compareTo(getVersion()) <= 0; // (5.1.4...)
  }

  public boolean supportsLicenseServer2() {
    // Same 5.1.2 threshold as supportsSingleLicenseValidation.
    return new Version(5, 1, 2, null).compareTo(getVersion()) <= 0; // (5.1.2...)
  }

  public boolean supportsSingleLicenseValidation() {
    return new Version(5, 1, 2, null).compareTo(getVersion()) <= 0; // (5.1.2...)
  }

  /**
   * The monitor is closed in the finally block, so done runs even when bootstrap generation
   * throws.
   */
  protected ArgChanges getInstallationArgs(JavaVM vm, ProgressMonitor monitor) throws Exception {
    try {
      final RebelArgsBuilder args = new RebelArgsBuilder(this);
      if (isGriffin()) {
        // always bootstrap griffin
        args.bootClasspathWithoutAgentJar(getBootstrapJarFile(vm.pathToJavaExe(), monitor));
        args.javaagent();
      } else {
        // IBM VMs and 1.4 versions take this branch, as decided by JavaExeJVM.needsRebelBootstrap.
        if (vm.needsRebelBootstrap()) {
          // bootstrap IBM JDK and Java 1.4 with -noverify
          args.bootClasspathWithAgentJar(getBootstrapJarFile(vm.pathToJavaExe(), monitor));
          args.noverify();
        } else {
          // Plain javaagent path; no bootstrap jar is generated, so no child process runs here.
          args.javaagent();
          args.optNoverify();
        }
      }
      // The config and proxy args are added in every branch.
      JRebelConfiguration config = JRebelConfiguration.getDefault();
      args.forceConfig(config);
      args.proxySettings(config);

      // The removals from getUndoInstallationArgs are merged into the same change set before it is
      // returned.
      args.changes.merge(getUndoInstallationArgs());
      return args.changes;
    } finally {
      monitor.done();
    }
  }

  /**
   * Collects removals for each kind of arg the install paths can add: agent, boot classpath,
   * noverify, shareclasses, metadata path, config file, log file and notification URL.
   */
  protected ArgChanges getUndoInstallationArgs() {
    ArgChanges changes = new ArgChanges();
    changes.remove(RebelArgs.agent(getJarFile()));
    changes.remove(RebelArgs.bootClasspath());
    changes.remove(RebelArgs.NOVERIFY);
    changes.remove(RebelArgs.SHARECLASSES_NONE);
    changes.remove(RebelArgs.rebelMetadataPath(JRebelCommon.getUserHomeDir()));
    // Config and log file args are derived from the current default configuration, so they match
    // only if that configuration gives the same values as at install time.
    JRebelConfiguration config = JRebelConfiguration.getDefault();
    changes.remove(RebelArgs.configFile(config));
    changes.remove(RebelArgs.logFile(config));
    changes.remove(RebelArgs.notificationUrl(""));
    return changes;
  }

  public boolean isEnabledIn(IArgStore<?> argStore) {
    // Detects either install mode: the javaagent arg for this jar or a boot classpath arg.
    return argStore.contains(RebelArgs.agent(getJarFile()))
        || argStore.contains(RebelArgs.bootClasspath());
  }
}
