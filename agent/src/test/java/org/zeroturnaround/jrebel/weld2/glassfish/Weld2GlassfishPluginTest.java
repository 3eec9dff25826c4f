package org.zeroturnaround.jrebel.weld2.glassfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import jakarta.enterprise.inject.spi.AnnotatedType;
import jakarta.enterprise.inject.spi.BeanManager;

import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.api.Bootstrap;
import org.jboss.weld.bootstrap.api.Environments;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.resources.DefaultResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.jrebel.core.weld.JrBasicBeanManagerImpl;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;

public class Weld2GlassfishPluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Weld compares EJB descriptors of a rescanned archive by EJB name and bean class name. */
  @Test
  public void ejbDescriptorGetsIdentityOfNameAndClass() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.glassfish.weld.ejb.EjbDescriptorImpl";
    Class<?> descriptor = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name)).loadClass(name);

    assertTrue(JrGlassFishEjbDescriptorImpl.class.isAssignableFrom(descriptor));
    assertEquals(descriptor, descriptor.getDeclaredMethod("equals", Object.class).getDeclaringClass());
    assertEquals(descriptor, descriptor.getDeclaredMethod("hashCode").getDeclaringClass());
  }

  /**
   * GlassFish's bean archive, patched and built over a folder: once a class is added to the folder
   * and its beans.xml changes, the reload check rescans it and logs both.
   */
  @Test
  public void beanArchiveIsRescannedAtReloadCheck() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    File dir = tmp.newFolder("beans");
    File beansXml = new File(dir, "META-INF/beans.xml");
    beansXml.getParentFile().mkdirs();
    writeBeansXml(beansXml, "");
    ClassPool pool = new ClassPool(true);
    pool.makeClass("app.A").writeFile(dir.getPath());

    String[] gf = { "org.glassfish.weld.BeanDeploymentArchiveImpl", "org.glassfish.api.deployment.DeploymentContext",
        "org.glassfish.weld.connector.WeldUtils", "org.glassfish.common.util.GlassfishUrlClassLoader" };
    URL[] jars = new URL[gf.length];
    for (int i = 0; i < gf.length; i++)
      jars[i] = PatchingClassLoader.locationOf(gf[i]);
    ClassLoader gfLoader = new PatchingClassLoader(integration, jars);
    ClassLoader appLoader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());
    WeldBootstrap bootstrap = new WeldBootstrap();
    Class<?> contextType = gfLoader.loadClass(gf[1]);
    Object context = Proxy.newProxyInstance(gfLoader, new Class<?>[] { contextType }, (proxy, m, args) ->
        "getTransientAppMetaData".equals(m.getName()) ? bootstrap : "getClassLoader".equals(m.getName()) ? appLoader : null);
    // the folder as GlassFish's archive of it answers
    Class<?> archiveType = gfLoader.loadClass("org.glassfish.api.deployment.archive.ReadableArchive");
    Object archive = Proxy.newProxyInstance(gfLoader, new Class<?>[] { archiveType }, (proxy, m, args) -> {
      switch (m.getName()) {
        case "exists": return new File(dir, (String) args[0]).exists();
        case "entries": return Collections.enumeration(Files.walk(dir.toPath()).filter(Files::isRegularFile)
            .map(f -> dir.toPath().relativize(f).toString().replace('\\', '/')).collect(Collectors.toList()));
        case "getURI": return dir.toURI();
        case "getName": return dir.getName();
        default: return null;
      }
    });
    Object bda = gfLoader.loadClass(gf[0]).getConstructor(archiveType, Collection.class, contextType)
        .newInstance(archive, new ArrayList<Object>(), context);
    assertTrue(bda instanceof JrBeanDeploymentArchive);

    pool.makeClass("app.B").writeFile(dir.getPath());
    writeBeansXml(beansXml, "<alternatives><class>app.B</class></alternatives>");
    beansXml.setLastModified(beansXml.lastModified() + 10000);
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true));
    try {
      ReloaderFactory.getInstance().triggerClassReload();
    }
    finally {
      System.setErr(err);
    }
    assertTrue(log.toString(), log.toString().contains("added [app.B]") && log.toString().contains("beans.xml changed"));
  }

  /**
   * Weld's bean manager, patched, is the JrBasicBeanManagerImpl that GlassfishJCDIHelper re-injects
   * through: markDirty drops the annotated type Weld holds for the class, so it is read anew.
   */
  @Test
  public void beanManagerForgetsAnnotatedTypeOfDirtyClass() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader weldLoader = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("org.jboss.weld.manager.BeanManagerImpl"),
        PatchingClassLoader.locationOf("org.jboss.weld.module.ejb.WeldEjbModule"));
    ServiceRegistry services = new SimpleServiceRegistry();
    services.add(ResourceLoader.class, DefaultResourceLoader.INSTANCE);
    InvocationHandler empty = (proxy, m, args) -> "hashCode".equals(m.getName()) ? 1 : "equals".equals(m.getName()) ? proxy == args[0]
        : m.getReturnType() == String.class ? "app"
        : m.getReturnType() == BeansXml.class ? BeansXml.EMPTY_BEANS_XML
        : m.getReturnType() == ServiceRegistry.class ? services
        : Collection.class.isAssignableFrom(m.getReturnType()) || m.getReturnType() == Iterable.class ? new ArrayList<Object>() : null;
    BeanDeploymentArchive bda = (BeanDeploymentArchive) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BeanDeploymentArchive.class }, empty);
    Deployment deployment = (Deployment) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Deployment.class },
        (proxy, m, args) -> "getBeanDeploymentArchives".equals(m.getName()) ? Collections.singletonList(bda)
            : "loadBeanDeploymentArchive".equals(m.getName()) ? bda : empty.invoke(proxy, m, args));
    Bootstrap bootstrap = (Bootstrap) weldLoader.loadClass("org.jboss.weld.bootstrap.WeldBootstrap").newInstance();
    bootstrap.startContainer(Environments.SE, deployment);
    try {
      BeanManager manager = (BeanManager) bootstrap.getManager(bda);
      AnnotatedType<?> type = manager.createAnnotatedType(getClass());
      assertSame(type, manager.createAnnotatedType(getClass()));
      ((JrBasicBeanManagerImpl) manager).markDirty(getClass());
      assertNotSame(type, manager.createAnnotatedType(getClass()));
    }
    finally {
      bootstrap.shutdown();
    }
  }

  private static void writeBeansXml(File file, String body) throws Exception {
    Files.write(file.toPath(), ("<beans xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"4.0\" bean-discovery-mode=\"all\">"
        + body + "</beans>").getBytes("UTF-8"));
  }
}
