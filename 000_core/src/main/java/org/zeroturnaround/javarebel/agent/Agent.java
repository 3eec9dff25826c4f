package org.zeroturnaround.javarebel.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.reporting.MetricsFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

/**
 * The agent's start: {@code -javaagent:<agent jar>}. Creates the Integration, starts the plug-ins
 * whose frameworks the application has, and runs their processors as classes load.
 */
public class Agent {

  public static void premain(String args, Instrumentation inst) {
    if (!acquireLicense())
      return;
    licensed(inst);
  }

  /** What the premain does once a licence is acquired: starts the plug-ins and installs the transformer. */
  static void licensed(Instrumentation inst) {
    AgentReloader.setInstrumentation(inst);
    openJavaLang(inst);
    final AgentIntegration integration = start(Agent.class.getClassLoader(), ClassLoader.getSystemClassLoader());
    IDENotificationsFactory.getInstance().notify("Agent started", null, IDENotificationLevel.INFO, IDENotificationType.STARTED_CALLBACK);
    final AgentReloader reloader = (AgentReloader) ReloaderFactory.getInstance();
    // loads the classes that tracking uses before the transformer sees a class
    reloader.track(Agent.class.getClassLoader(), Agent.class.getName(), Agent.class.getProtectionDomain(), null);
    inst.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
          ProtectionDomain domain, byte[] bytes) {
        if (className == null)
          return null;
        integration.offerClassLoader(loader);
        String name = className.replace('/', '.');
        byte[] own = redefined == null ? reloader.track(loader, name, domain, bytes) : bytes;
        byte[] processed = integration.process(loader, name, own);
        return processed != null || own == bytes ? processed : own;
      }
    });
    AgentReloader.startCheckThread();
  }

  /**
   * Processors define helper classes in the application's class loaders (javassist's toClass calls
   * ClassLoader.defineClass), which needs java.lang open to the agent where the JVM has modules.
   */
  private static void openJavaLang(Instrumentation inst) {
    try {
      inst.redefineModule(Object.class.getModule(), Collections.<Module>emptySet(), Collections.<String, Set<Module>>emptyMap(),
          Collections.singletonMap("java.lang", Collections.singleton(Agent.class.getModule())),
          Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
    }
    catch (Throwable e) {
      // a JVM without modules: nothing to open
    }
  }

  /**
   * Acquires a licence through the licence chain (preferred source, licence server, licence file,
   * online account). Without one, says why: the agent then enables no plug-in.
   */
  static boolean acquireLicense() {
    Logger log = LoggerFactory.getInstance();
    String reason;
    try {
      Licensing.SDKLicenseInfo license = LicensingFactory.getInstance().getCurrentLicense();
      if (license.isValid()) {
        log.infoEcho("Licensed to " + license.getLicenseeName() + " (" + license.getTypeAsString() + ", " + license.getSourceAsString() + ")");
        return true;
      }
      reason = license.getErrorMessage();
    }
    catch (Licensing.ActivationException e) {
      reason = e.getMessage();
    }
    log.errorEcho("No valid license: " + reason + ". No plug-ins enabled.");
    return false;
  }

  /** Creates the Integration behind IntegrationFactory and starts the plug-ins. */
  public static AgentIntegration start(ClassLoader pluginLoader, ClassLoader appLoader) {
    AgentIntegration integration = new AgentIntegration();
    IntegrationFactory.setInstance(integration);
    ReloaderFactory.setInstance(new AgentReloader());
    MetricsFactory.listenToReloads();
    // the statistics' listeners, so that what the plug-ins report from now on reaches stats.bin
    MetricsStatisticsProvider.getInstance();
    AgentHooks.register(integration);
    integration.startPlugins(pluginLoader, appLoader, new ClassLoaderResourceSource(appLoader));
    return integration;
  }
}
