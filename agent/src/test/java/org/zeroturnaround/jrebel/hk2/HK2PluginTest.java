package org.zeroturnaround.jrebel.hk2;

import static org.junit.Assert.assertEquals;
import static org.zeroturnaround.javarebel.agent.PatchingClassLoader.locationOf;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.glassfish.hk2.api.DynamicConfiguration;
import org.glassfish.hk2.api.DynamicConfigurationService;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.BuilderHelper;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.junit.Test;
import org.jvnet.hk2.internal.JrServiceLocatorReloaderImpl;
import org.jvnet.hk2.internal.ServiceLocatorImpl;
import org.jvnet.hk2.internal.SystemDescriptor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.jrebel.hk2.utils.BinderContextUtils;

public class HK2PluginTest {

  /** Every ServiceLocatorImpl gets a reloader, which its public methods consult first. */
  @Test
  public void serviceLocatorGetsReloader() throws Exception {
    URL locator = locationOf("org.jvnet.hk2.internal.ServiceLocatorImpl");
    // HK2 outside GlassFish: an application loader that has no GlassFish launcher
    ClassLoader app = new URLClassLoader(new URL[] { locator }, null);
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), app);
    // the reloader lives in HK2's package, so it is loaded beside HK2
    ClassLoader cl = new PatchingClassLoader(integration, locator,
        locationOf("org.glassfish.hk2.api.ServiceLocator"),
        locationOf("org.glassfish.hk2.utilities.reflection.ReflectionHelper"),
        locationOf("org.jvnet.hk2.internal.JrServiceLocatorReloaderImpl"));
    Class<?> impl = cl.loadClass("org.jvnet.hk2.internal.ServiceLocatorImpl");

    Object serviceLocator = impl.getConstructor(String.class, impl).newInstance("test", null);
    Object reloader = impl.getMethod("getReloader").invoke(serviceLocator);
    assertEquals("org.jvnet.hk2.internal.JrServiceLocatorReloaderImpl", reloader.getClass().getName());
    assertEquals(cl, reloader.getClass().getClassLoader());
  }

  public static class Service {
  }

  public static class ServiceBinder extends AbstractBinder {
    protected void configure() {
      bindAsContract(Service.class);
    }
  }

  /** A binder whose class changed is run again in place of what it bound before. */
  @Test
  public void changedBinderIsRunAgain() throws Exception {
    ServiceLocator locator = ServiceLocatorUtilities.createAndPopulateServiceLocator();
    JrServiceLocatorReloaderImpl reloader = new JrServiceLocatorReloaderImpl((ServiceLocatorImpl) locator);
    ServiceBinder binder = new ServiceBinder();
    DynamicConfiguration config = locator.getService(DynamicConfigurationService.class).createDynamicConfiguration();
    binder.bind(config);
    config.commit();
    List<SystemDescriptor<?>> bound = new ArrayList<SystemDescriptor<?>>();
    bound.add((SystemDescriptor<?>) locator.getBestDescriptor(BuilderHelper.createContractFilter(Service.class.getName())));
    BinderContextUtils.setCurrentBinder(binder);
    reloader.registerBinders(bound);
    BinderContextUtils.resetCurrentBinderClass();

    reloader.onClassEvent(ClassEventListener.EVENT_RELOADED, ServiceBinder.class);
    reloader.checkReload();
    assertEquals(1, locator.getAllServiceHandles(Service.class).size());
  }
}
