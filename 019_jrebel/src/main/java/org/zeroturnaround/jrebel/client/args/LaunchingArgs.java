/*
 * Builds the JVM argument changes for launching an application with JRebel and, optionally,
 * XRebel. getInstallationArgs may first switch the client to the Griffin agent on Java 9 or later.
 * It then merges agent, class-data-sharing and XRebel arguments behind the two enable flags, and
 * finally merges removals of arguments left by an earlier installation. Separate public methods
 * supply environment properties from the client settings, one project-path argument per project,
 * and the removal list alone. The JRebel, the project paths and the XRebel jar all come through
 * small provider interfaces, so callers can replace them.
 */
package org.zeroturnaround.jrebel.client.args;

import com.talnolio.http.proxy.HttpProxyHolder;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.XRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.notifications.MiscNotifications;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Provider of arguments (JVM args, CP entries, etc).
 */
public class LaunchingArgs {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LaunchingArgs.class);
  private final DefaultJRebelProvider provider;
  private final DefaultProjectPathsProvider projectsProvider;
  private XRebelProvider xRebelProvider;
  /**
   * By default only JRebel arguments are produced; XRebel has to be enabled through
   * setEnableXRebel.
   */
  private boolean enableJRebel = true;
  private boolean enableXRebel = false;

  public LaunchingArgs(@NotNull DefaultJRebelProvider provider, @NotNull DefaultProjectPathsProvider projectsProvider) {
    this.provider = provider;
    this.projectsProvider = projectsProvider;

    // The default provider builds a new XRebel for xrebel/xrebel.jar under the configured user
    // home on each get() call, so the manifest is read again every time XRebel arguments are
    // built.
    this.xRebelProvider = () -> new XRebel(new File(JRebelConfiguration.getUserHomeDir().getAbsoluteFile(), "xrebel/xrebel.jar"));
  }

  public LaunchingArgs(@NotNull DefaultJRebelProvider provider) {
    // With no project provider given, getRebelProjectPathArgs yields no arguments and stores a
    // count of 0.
    this(provider, Collections::emptyMap);
  }

  /**
   * Rebel options, which are enough to initialise agent and plugin, without any application-dependent properties.
   *
   * @param vm will be used to determine OS architecture and perform any other VM-specific evaluations.
   * @param monitor to update the progress.
   * @return the collected argument changes
   */
  public ArgChanges getInstallationArgs(@NotNull JavaVM vm, @NotNull ProgressMonitor monitor) throws Exception {
    // Legacy agent does not support Java 9+, so switch to Griffin if needed
    switchToGriffinIfRequired(vm);

    HttpProxyHolder.triggerAllSave();

    // monitor.done() runs however this block ends, but an exception from the two calls above it
    // leaves the monitor untouched.
    try {
      // Fetched after switchToGriffinIfRequired, so the JRebel used here is read after any switch.
      JRebel jrebel = provider.getDefault();
      RebelArgsBuilder args = new RebelArgsBuilder(jrebel);

      // Merge order is agent arguments, then the CDS switch, then XRebel, then removals of
      // leftovers.
      if (enableJRebel) {
        args.merge(getGriffinArguments(vm, monitor, jrebel));
        args.merge(getCdsArguments(vm, monitor, jrebel));
      }

      if (enableXRebel) {
        args.merge(getXRebelArguments(xRebelProvider.get()));
      }

      // Remove arguments left over from an earlier installation
      args.merge(getUndoInstallationArgs());

      return args.getChanges();
    } finally {
      monitor.done();
    }
  }

  private ArgChanges getCdsArguments(JavaVM vm, ProgressMonitor monitor, JRebel rebel) {
    ArgChanges a = new ArgChanges();

    // On Java 11 or later class data sharing is turned off with -Xshare:off; on older VMs the
    // result is empty.
    if (vm.isJava11OrLater()) {
      a.add(Arg.triple("-Xshare", ":", "off"));
      return a;
    }

    return a;
  }

  private ArgChanges getGriffinArguments(@NotNull JavaVM vm, @NotNull ProgressMonitor monitor, JRebel jrebel) throws Exception {
    RebelArgsBuilder args = new RebelArgsBuilder(jrebel);

    String osArch = getOsArchIfCanUseNativeAgent(jrebel, vm);

    log.info("can use native agent: {}", osArch != null);

    // A non-null arch means a native agent exists for it: EnvironmentUtil.is64Bit picks the 64- or
    // 32-bit agent. Otherwise the bootstrap jar goes on the boot classpath and the Java agent is
    // used.
    if (osArch != null) {
      args.nativeAgent(EnvironmentUtil.is64Bit(osArch));
    } else {
      File bootstrapJar = jrebel.getBootstrapJarFile(vm, monitor);
      args.bootClasspathWithoutAgentJar(bootstrapJar);
      args.javaagent();
    }
    return args.getChanges();
  }

  private ArgChanges getXRebelArguments(XRebel xrebel) {
    ArgChanges a = new ArgChanges();
    // The agent path is joined to -javaagent with ':' and the pattern ties this argument to values
    // ending in xrebel.jar.
    a.add(Arg.tripleWithPath("-javaagent", ":", xrebel.getJarFile()).withValuesMatching(".*xrebel\\.jar"));

    return a;
  }

  @Nullable
  private String getOsArchIfCanUseNativeAgent(@NotNull JRebel jrebel, @NotNull JavaVM vm) {
    // Returns the arch only when the native agent is enabled, a bitness is known and JRebel has an
    // agent for it; any failed step gives null.
    boolean usingNativeAgent = jrebel.useNativeAgent();
    log.debug("usingNativeAgent: {}, JavaVM: {}", usingNativeAgent, vm);
    if (usingNativeAgent) {
      String osArch = getJavaBitness(vm);
      log.debug("osArch: {}", osArch);
      boolean hasForOs = false;
      if (osArch != null) {
        hasForOs = jrebel.hasNativeAgentFor(osArch);
      }
      log.debug("hasNativeAgentForOS: {}", hasForOs);
      if (hasForOs) {
        return osArch;
      }
    }
    return null;
  }

  public ArgChanges getEnvironmentArgs() {
    ArgChanges changes = new ArgChanges();

    // Records the IDE name, product, version and plugin version from the client settings as rebel
    // environment arguments.
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    changes.add(RebelArgs.rebelEnvIde(settings.getIdeName()));
    changes.add(RebelArgs.rebelEnvIdeProduct(settings.getIdeProduct()));
    changes.add(RebelArgs.rebelEnvIdeVersion(settings.getIdeVersion()));
    changes.add(RebelArgs.rebelEnvIdePluginVersion(settings.getIdePluginVersion()));
    // base path is always passed as an absolute path
    changes.add(RebelArgs.rebelBasePath(JRebelConfiguration.getUserHomeDir().getAbsoluteFile()));

    return changes;
  }

  public ArgChanges getRebelProjectPathArgs() {
    ArgChanges changes = new ArgChanges();

    // Adds one project-path argument per map entry, keyed by the map key.
    Map<String, File> projectsMapping = projectsProvider.getProjects();
    for (Map.Entry<String, File> project : projectsMapping.entrySet()) {
      changes.add(RebelArgs.projectPath(project.getKey(), project.getValue()));
    }

    // The stored count equals the number of mappings, so an empty map stores 0.
    PreferencesWrapper.getInstance()
        .getPrefs()
        .putInt("ide.rebel-xml.project-path-variables",
            projectsMapping.size()); // we keep project path variable count in prefs

    return changes;
  }

  private String getJavaBitness(JavaVM vm) {
    // A non-blank rebel.ide.jvm.bitness overrides detection: any value containing "64" (for
    // example "64bit") maps to "amd64", and anything else (for example "32") maps to "x86".
    String jvmBitness = RebelConf.getProperty("rebel.ide.jvm.bitness");
    if (StringUtils.isNotBlank(jvmBitness)) {
      log.info("Using user configured bitness: {}", jvmBitness);
      return jvmBitness.contains("64") ? "amd64" : "x86";
    }

    // Without an override the VM's reported os.arch is used as is and may be null, which turns off
    // the native agent.
    return (String) vm.getVersionProperties().get("os.arch");
  }

  /**
   * Lists removals for the agent, native agent, patches, boot classpath, share-classes, metadata
   * path, config file, log file and notification URL arguments. The placeholder path "." is passed
   * where the factory methods need a file.
   */
  public ArgChanges getUndoInstallationArgs() {
    ArgChanges changes = new ArgChanges();

    File dummyFile = new File(".");
    changes.remove(RebelArgs.agent(dummyFile));
    changes.remove(RebelArgs.nativeAgent(dummyFile));
    changes.remove(RebelArgs.patches(dummyFile));
    changes.remove(RebelArgs.bootClasspath());
    changes.remove(RebelArgs.SHARECLASSES_NONE);
    changes.remove(RebelArgs.rebelMetadataPath(dummyFile));

    JRebelConfiguration config = JRebelConfiguration.getDefault();

    changes.remove(RebelArgs.configFile(config));
    changes.remove(RebelArgs.logFile(config));
    changes.remove(RebelArgs.notificationUrl(""));

    return changes;
  }

  private void switchToGriffinIfRequired(@NotNull JavaVM vm) {
    // Only a non-Griffin default JRebel on Java 9 or later triggers the switch, the notification
    // and the recorded preferences.
    if (!provider.getDefault().isGriffin() && vm.isJava9OrLater()) {
      log.info("Will attempt to switch to embedded griffin agent as Legacy Agent does not support Java 9");
      JRebelClientAdapter.getInstance().getClientSettings().switchJRebelClientToGriffin();
      MiscNotifications.showSwitchedToGriffinAgentBecauseOfJava9();
      updateGriffinAutoswitchPrefs();
    }
  }

  /**
   * Writes the switch time in epoch milliseconds and the reason "app-server-jdk" together in one
   * preferences transaction.
   */
  public static void updateGriffinAutoswitchPrefs() {
    PreferencesWrapper.getInstance()
        .getPrefs()
        .run(
            new PreferencesTransaction()
                .putLong("ide.agent.autoswitch.time", System.currentTimeMillis())
                .put("ide.agent.autoswitch.reason", "app-server-jdk")
        );
  }

  public void setEnableJRebel(boolean enableJRebel) {
    this.enableJRebel = enableJRebel;
  }

  public void setEnableXRebel(boolean enableXRebel) {
    this.enableXRebel = enableXRebel;
  }

  public void setXRebelProvider(XRebelProvider provider) {
    this.xRebelProvider = provider;
  }

  public interface DefaultProjectPathsProvider {
    @NotNull Map<String, File> getProjects();
  }

  public interface DefaultJRebelProvider {
    @NotNull JRebel getDefault();
  }

  public interface XRebelProvider {
    @NotNull XRebel get();
  }
}
