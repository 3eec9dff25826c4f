/*
 * Registers processors against many application-server class names so that the integration layer
 * can alter those classes when they load, and decides whether this plugin runs at all.
 * checkDependencies allows activation only for the system class loader of a server that carries
 * one of two bootstrap classes. preinit then fetches the shared Integration instance once and
 * hands it to private helpers, each calling addIntegrationProcessor with either one class name or
 * an array of names that share a single processor instance. Registration runs in a fixed sequence:
 * broad deployment, EJB, web, naming, CORBA and security processors first, then standalone ones,
 * JAX-RS, JAX-WS, optional auto-deploy ones, and last the processors gated by TEST_HACKS.
 */
package org.zeroturnaround.jrebel.glassfish;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.glassfish.deployment.ApplicationCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.ApplicationFactoryCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.ApplicationHolderCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.ApplicationLifecycleCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.ArchivistCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.AutoDeployServiceCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.BundleDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.ComponentValidatorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.DeployCommandCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.DeploymentContextImplCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.DirectoryArchiveCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.EjbAbstractDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.EjbBeanDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.EjbBundleDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.EjbDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.FileArchiveCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.ModuleInfoCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.ModuleScannerCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.PolicyConfigurationFactoryImplCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.PolicyConfigurationImplCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.RootDeploymentDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.SimplePolicyConfigurationCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.SnifferAdapterCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.TldScannerCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.WebBundleDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AbstractEjbHandlerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AbstractSingletonContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AppsManagerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AsmSerializableBeanGeneratorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.BaseContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.ClassGeneratorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EJBSecurityManagerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbApplicationCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbOptionalIntfGeneratorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.InjectionManagerImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.InterceptorsHandlerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.JCDIServiceImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.StatefulSessionContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.StatelessSessionContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.UnfinalCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.ClassFieldCopierUnsafeImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.CodeGeneratorUtilCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.CodegenStubBaseCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.EjbUtilsCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.IDLNameTranslatorImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.StubFactoryCodegenImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.ws.WebServiceTesterServletCBP;
import org.zeroturnaround.jrebel.glassfish.fixes.CleanupPostBootCBP;
import org.zeroturnaround.jrebel.glassfish.fixes.ContractsProvidedCBP;
import org.zeroturnaround.jrebel.glassfish.fixes.DuckCBP;
import org.zeroturnaround.jrebel.glassfish.fixes.HazelcastCoreCBP;
import org.zeroturnaround.jrebel.glassfish.fixes.MEJBServiceCBP;
import org.zeroturnaround.jrebel.glassfish.fixes.MapperCBP;
import org.zeroturnaround.jrebel.glassfish.fixes.MetricsServiceCBP;
import org.zeroturnaround.jrebel.glassfish.fixes.PayaraInstanceImplCBP;
import org.zeroturnaround.jrebel.glassfish.fixes.TypesCtrCBP;
import org.zeroturnaround.jrebel.glassfish.jaxrs.MapperListenerCBP;
import org.zeroturnaround.jrebel.glassfish.jul.LoggingPrintStreamCBP;
import org.zeroturnaround.jrebel.glassfish.naming.ComponentEnvManagerImplCBP;
import org.zeroturnaround.jrebel.glassfish.naming.GlassfishNamingManagerImplCBP;
import org.zeroturnaround.jrebel.glassfish.security.SecurityUtilCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.ServletContainerInitializerUtilCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.StandardContextCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.TomcatDeploymentConfigCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.WebContainerCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.WebModuleCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.WebModuleContextConfigCBP;
import org.zeroturnaround.jrebel.glassfish.weld.AroundInvokeChainImplCBP;
import org.zeroturnaround.jrebel.glassfish.weld.InterceptorManagerCBP;
import org.zeroturnaround.jrebel.glassfish.weld.TransactionScopedContextExtensionCBP;
import org.zeroturnaround.jrebel.glassfish.weld.WeldDeployerCBP;
import org.zeroturnaround.jrebel.glassfish.ws.JAXWSAdapterRegistryContextAdapterCBP;
import org.zeroturnaround.jrebel.glassfish.ws.JAXWServletCBP;
import org.zeroturnaround.jrebel.glassfish.ws.WSServletContextListenerCBP;
import org.zeroturnaround.jrebel.glassfish.ws.WebServiceHandlerCBP;
import org.zeroturnaround.jrebel.glassfish.ws.WebServicesApplicationCBP;
import org.zeroturnaround.jrebel.glassfish.ws.WebServicesDeployerCBP;
import org.zeroturnaround.jrebel.glassfish.ws.WebServicesDescriptorCBP;

/**
 * GlassFish Plugin entry point
 */
public class GlassFishPlugin implements Plugin {

  /** Monitor id for EJB re-injection */
  public static final String REINJECT_MONITOR = "glassfish-ejb-reinject";

  /**
   * Read once when the class initializes and kept as a static final, so a later change to the
   * rebel.enable_test_hacks setting is not seen. When true, it adds extra processors at the end of
   * preinit and at the end of applyIntegration; when false, those class names get none of them.
   */
  public static final boolean TEST_HACKS = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  /** {@inheritDoc} */
  @Override
  public void preinit() {
    // The one Integration instance obtained here is passed to every helper below, so all
    // registrations in this plugin go through the same object.
    Integration jr = IntegrationFactory.getInstance();
    // The bulk registrations come first, so the standalone and feature-specific processors that
    // follow are added after them.
    applyIntegration(jr);

    jr.addIntegrationProcessor("org.apache.catalina.core.StandardContext", new StandardContextCBP());
    jr.addIntegrationProcessor("org.glassfish.web.loader.ServletContainerInitializerUtil", new ServletContainerInitializerUtilCBP());
    // This registers the processor from the fixes package for the grizzly Mapper.
    // applyJaxRSIntegration later registers a second, separately named processor for this same
    // class name, so the class receives two registrations: this one first, then the JAX-RS one.
    jr.addIntegrationProcessor("org.glassfish.grizzly.http.server.util.Mapper", new MapperCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.deployment.archivist.ApplicationFactory", new ApplicationFactoryCBP());

    applyJaxRSIntegration(jr);
    applyJaxWSIntegraion(jr);
    // Unlike the other helpers, this one may register nothing at all, depending on a configuration
    // flag that it reads at call time.
    applyAutoDeployIntegration(jr);

    // Both mapper class names share one ContractsProvidedCBP instance, so any state that processor
    // keeps is common to the two classes.
    jr.addIntegrationProcessor(new String[] {
      "org.glassfish.internal.grizzly.ContextMapper",
      "org.glassfish.internal.grizzly.V3Mapper",
    }, new ContractsProvidedCBP());

    // These processors sit in the last block of preinit and depend only on TEST_HACKS. Several
    // target fish.payara and exousia class names; on a server where such a class is never loaded,
    // the registration simply never takes effect.
    if (TEST_HACKS) {
      jr.addIntegrationProcessor("org.glassfish.grizzly.config.dom.NetworkListener$Duck", new DuckCBP());
      jr.addIntegrationProcessor("org.glassfish.kernel.javaee.MEJBService", new MEJBServiceCBP());
      jr.addIntegrationProcessor("fish.payara.appserver.micro.services.PayaraInstanceImpl", new PayaraInstanceImplCBP());
      jr.addIntegrationProcessor("fish.payara.nucleus.hazelcast.HazelcastCore", new HazelcastCoreCBP());
      jr.addIntegrationProcessor("com.sun.enterprise.v3.services.impl.SnifferAdapter", new SnifferAdapterCBP());
      jr.addIntegrationProcessor("fish.payara.nucleus.util.CleanupPostBoot", new CleanupPostBootCBP());
      jr.addIntegrationProcessor("fish.payara.microprofile.metrics.MetricsService", new MetricsServiceCBP());
      jr.addIntegrationProcessor("org.glassfish.exousia.modules.locked.SimplePolicyConfiguration", new SimplePolicyConfigurationCBP());
    }
  }

  /**
   * Registers JAX-RS related processors for mapper classes under two naming schemes each:
   * MapperListener in two packages and Mapper in two packages. One processor instance is shared
   * within each array.
   */
  private void applyJaxRSIntegration(Integration jr) {
    jr.addIntegrationProcessor(new String[] {
        "com.sun.enterprise.web.connector.MapperListener", "org.apache.catalina.connector.MapperListener" }, new MapperListenerCBP());
    // This MapperCBP is written fully qualified because the imported MapperCBP from the fixes
    // package already owns the simple name. Swapping the two would attach the wrong processor. The
    // org.glassfish.grizzly Mapper named here is the same class already registered in preinit.
    jr.addIntegrationProcessor(new String[] {
        "org.glassfish.grizzly.http.server.util.Mapper", "com.sun.grizzly.util.http.mapper.Mapper",
    }, new org.zeroturnaround.jrebel.glassfish.jaxrs.MapperCBP());
  }

  /**
   * Registers one processor per JAX-WS class: descriptor, annotation handler, servlet, context
   * listener, deployer, adapter registry and the application together with its nested EjbEndpoint
   * class. Each name gets its own new instance.
   */
  private void applyJaxWSIntegraion(Integration jr) {
    jr.addIntegrationProcessor("com.sun.enterprise.deployment.WebServicesDescriptor", new WebServicesDescriptorCBP());
    jr.addIntegrationProcessor("org.glassfish.webservices.connector.annotation.handlers.WebServiceHandler", new WebServiceHandlerCBP());
    jr.addIntegrationProcessor("org.glassfish.webservices.WSServletContextListener", new WSServletContextListenerCBP());
    jr.addIntegrationProcessor("org.glassfish.webservices.JAXWSServlet", new JAXWServletCBP());
    jr.addIntegrationProcessor("org.glassfish.webservices.WebServicesDeployer", new WebServicesDeployerCBP());
    // The $ in the name refers to the nested class as the JVM names it, so this processor applies
    // to JAXWSAdapterRegistry.ContextAdapter and not to the outer class.
    jr.addIntegrationProcessor("org.glassfish.webservices.JAXWSAdapterRegistry$ContextAdapter", new JAXWSAdapterRegistryContextAdapterCBP());
    jr.addIntegrationProcessor("org.glassfish.webservices.WebServicesApplication", new WebServicesApplicationCBP());
    jr.addIntegrationProcessor("org.glassfish.webservices.WebServicesApplication$EjbEndpoint", new WebServicesApplicationEjbEndpointCBP());
  }

  /**
   * The configuration is read on every call instead of being cached like TEST_HACKS. When
   * rebel.glassfish_disable_autodeploy is false or unset, none of these processors are registered.
   */
  private void applyAutoDeployIntegration(Integration jr) {
    if (ConfigurationFactory.getInstance().getBoolean("rebel.glassfish_disable_autodeploy")) {
      // AutoDeployService$1 and DynamicReloadService$1 are the first anonymous inner classes of
      // those services. One processor instance covers both.
      jr.addIntegrationProcessor(new String[] {
          "org.glassfish.deployment.autodeploy.AutoDeployService$1", "com.sun.enterprise.v3.server.DynamicReloadService$1", }, new AutoDeployServiceCBP());

      // The TLD scanner processor shares the auto-deploy flag: it is registered only together with
      // the auto-deploy processors, and under two package names.
      jr.addIntegrationProcessor(new String[] { "org.glassfish.wasp.runtime.TldScanner", "org.apache.jasper.runtime.TldScanner" }, new TldScannerCBP());
    }
  }

  /**
   * Registers the main body of processors covering CDI services, EJB containers and descriptors,
   * deployment archives, web container classes, naming, CORBA stub generation, interceptors, the
   * deployment lifecycle and policy configuration. It runs before every other registration in
   * preinit.
   */
  private void applyIntegration(Integration jr) {
    // JCDIServiceImpl and CDIServiceImpl
    jr.addIntegrationProcessor(new String[] { "org.glassfish.weld.services.JCDIServiceImpl", "org.glassfish.weld.services.CDIServiceImpl" }, new JCDIServiceImplCBP());
    jr.addIntegrationProcessor("com.sun.ejb.containers.BaseContainer", new BaseContainerCBP());
    // MethodMap gets a UnfinalCBP processor, which is set apart from the BaseContainerCBP
    // registered on the line above.
    jr.addIntegrationProcessor("com.sun.ejb.containers.util.MethodMap", new UnfinalCBP());
    jr.addIntegrationProcessor("org.glassfish.ejb.startup.EjbApplication", new EjbApplicationCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.deployment.archivist.Archivist", new ArchivistCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.deployment.annotation.impl.ModuleScanner", new ModuleScannerCBP());

    jr.addIntegrationProcessor("com.sun.enterprise.deployment.Application", new ApplicationCBP());
    jr.addIntegrationProcessor("org.glassfish.javaee.core.deployment.ApplicationHolder", new ApplicationHolderCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.deployment.BundleDescriptor", new BundleDescriptorCBP());
    // Many descriptor registrations in this method take two class names, one under
    // com.sun.enterprise.deployment and one under org.glassfish. The same processor therefore
    // applies whichever of the two names the server defines.
    jr.addIntegrationProcessor(new String[] {
        "com.sun.enterprise.deployment.EjbBundleDescriptor",
        "org.glassfish.ejb.deployment.descriptor.EjbBundleDescriptorImpl" }, new EjbBundleDescriptorCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.deployment.EjbBeanDescriptor", new EjbBeanDescriptorCBP());
    jr.addIntegrationProcessor(new String[] { "com.sun.enterprise.deployment.EjbDescriptor",
        "org.glassfish.ejb.deployment.descriptor.EjbDescriptor" }, new EjbDescriptorCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.deployment.EjbAbstractDescriptor", new EjbAbstractDescriptorCBP());
    jr.addIntegrationProcessor(new String[] {
        "com.sun.enterprise.deployment.RootDeploymentDescriptor",
        "org.glassfish.deployment.common.RootDeploymentDescriptor" }, new RootDeploymentDescriptorCBP());

    jr.addIntegrationProcessor("com.sun.enterprise.deployment.util.ComponentValidator", new ComponentValidatorCBP());
    jr.addIntegrationProcessor(new String[] {
        "com.sun.enterprise.deployment.WebBundleDescriptor",
        "org.glassfish.web.deployment.descriptor.WebBundleDescriptorImpl" }, new WebBundleDescriptorCBP());
    // A single FileArchive name is listed here, with no second package name, unlike the descriptor
    // classes above.
    jr.addIntegrationProcessor("com.sun.enterprise.deploy.shared.FileArchive", new FileArchiveCBP());
    jr.addIntegrationProcessor("com.sun.ejb.containers.StatelessSessionContainer", new StatelessSessionContainerCBP());
    jr.addIntegrationProcessor("com.sun.ejb.containers.StatefulSessionContainer", new StatefulSessionContainerCBP());
    jr.addIntegrationProcessor("com.sun.ejb.containers.AbstractSingletonContainer", new AbstractSingletonContainerCBP());

    jr.addIntegrationProcessor("com.sun.enterprise.web.TomcatDeploymentConfig", new TomcatDeploymentConfigCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.web.WebContainer", new WebContainerCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.web.WebModule", new WebModuleCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.web.WebModuleContextConfig", new WebModuleContextConfigCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.naming.impl.GlassfishNamingManagerImpl", new GlassfishNamingManagerImplCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.container.common.impl.ComponentEnvManagerImpl", new ComponentEnvManagerImplCBP());
    // The tester servlet is registered under both its com.sun.enterprise and org.glassfish package
    // names, sharing one processor instance.
    jr.addIntegrationProcessor(new String[] {
        "com.sun.enterprise.webservice.monitoring.WebServiceTesterServlet",
        "org.glassfish.webservices.monitoring.WebServiceTesterServlet" }, new WebServiceTesterServletCBP());

    jr.addIntegrationProcessor("org.glassfish.ejb.security.application.EJBSecurityManager", new EJBSecurityManagerCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.instance.AppsManager", new AppsManagerCBP());
    jr.addIntegrationProcessor("com.sun.ejb.EJBUtils", new EjbUtilsCBP());

    // These five registrations cover the dynamic code generation and object copy classes of the
    // CORBA layer. The last one names a nested class through its $ binary name.
    jr.addIntegrationProcessor("org.glassfish.pfl.dynamic.codegen.impl.CodeGeneratorUtil", new CodeGeneratorUtilCBP());
    jr.addIntegrationProcessor("com.sun.corba.ee.impl.presentation.rmi.IDLNameTranslatorImpl", new IDLNameTranslatorImplCBP());
    jr.addIntegrationProcessor("com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenStubBase", new CodegenStubBaseCBP());
    jr.addIntegrationProcessor("com.sun.corba.ee.impl.presentation.rmi.codegen.StubFactoryCodegenImpl", new StubFactoryCodegenImplCBP());
    jr.addIntegrationProcessor("org.glassfish.pfl.dynamic.copyobject.impl.ClassCopierOrdinaryImpl$ClassFieldCopierUnsafeImpl", new ClassFieldCopierUnsafeImplCBP());

    jr.addIntegrationProcessor("org.glassfish.ejb.deployment.annotation.handlers.InterceptorsHandler", new InterceptorsHandlerCBP());
    jr.addIntegrationProcessor("org.glassfish.ejb.deployment.annotation.handlers.AbstractEjbHandler", new AbstractEjbHandlerCBP());
    jr.addIntegrationProcessor("com.sun.ejb.codegen.EjbOptionalIntfGenerator", new EjbOptionalIntfGeneratorCBP());
    jr.addIntegrationProcessor("com.sun.ejb.codegen.AsmSerializableBeanGenerator", new AsmSerializableBeanGeneratorCBP());

    jr.addIntegrationProcessor("com.sun.enterprise.container.common.impl.util.InjectionManagerImpl", new InjectionManagerImplCBP());

    // ApplicationLifecycle, DeploymentContextImpl and DeployCommand are registered side by side,
    // each with its own processor.
    jr.addIntegrationProcessor("com.sun.enterprise.v3.server.ApplicationLifecycle", new ApplicationLifecycleCBP());
    jr.addIntegrationProcessor("org.glassfish.deployment.common.DeploymentContextImpl", new DeploymentContextImplCBP());
    jr.addIntegrationProcessor("org.glassfish.deployment.admin.DeployCommand", new DeployCommandCBP());

    jr.addIntegrationProcessor("org.glassfish.weld.WeldDeployer", new WeldDeployerCBP());
    jr.addIntegrationProcessor("com.sun.ejb.containers.interceptors.InterceptorManager", new InterceptorManagerCBP());
    jr.addIntegrationProcessor("com.sun.ejb.containers.interceptors.AroundInvokeChainImpl", new AroundInvokeChainImplCBP());
    jr.addIntegrationProcessor("org.glassfish.cdi.transaction.TransactionScopedContextExtension", new TransactionScopedContextExtensionCBP());

    jr.addIntegrationProcessor("org.glassfish.internal.data.ModuleInfo", new ModuleInfoCBP());

    // The two policy classes here sit under com.sun.enterprise.security.provider. The exousia
    // SimplePolicyConfiguration processor is registered separately, and only when TEST_HACKS is
    // set.
    jr.addIntegrationProcessor("com.sun.enterprise.security.provider.PolicyConfigurationFactoryImpl", new PolicyConfigurationFactoryImplCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.security.provider.PolicyConfigurationImpl", new PolicyConfigurationImplCBP());
    jr.addIntegrationProcessor("com.sun.enterprise.security.ee.SecurityUtil", new SecurityUtilCBP());
    jr.addIntegrationProcessor("org.glassfish.hk2.classmodel.reflect.util.DirectoryArchive", new DirectoryArchiveCBP());

    jr.addIntegrationProcessor("com.sun.ejb.codegen.ClassGenerator", new ClassGeneratorCBP());

    // This second TEST_HACKS block adds the TypesCtr and LoggingPrintStream processors after every
    // other registration in this method.
    if (TEST_HACKS) {
      jr.addIntegrationProcessor("org.glassfish.hk2.classmodel.reflect.impl.TypesCtr", new TypesCtrCBP());
      jr.addIntegrationProcessor("org.glassfish.main.jul.handler.LoggingPrintStream", new LoggingPrintStreamCBP());
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The check short-circuits. A loader other than the one MiscUtil returns yields false at once,
    // without any resource lookup, so the plugin is not activated for application or module class
    // loaders. For the system loader, finding either ASMain.class or PayaraMicro.class is enough
    // to return true; if neither resource is found, it returns false.
    return cl == MiscUtil.getSystemClassLoader() //
      && (cl.getResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class") != null
      || cl.getResource("fish/payara/micro/PayaraMicro.class") != null);
  }

  /** {@inheritDoc} */
  @Override
  public String getDescription() {
    // The empty string followed by + and the trailing line comment keeps each HTML list item on
    // its own source line, so more items can be added as further + lines. The result is one li
    // element.
    return "" //
        + "<li>Supports adding new EJBs on the fly and altering the existing EJB interfaces.</li>"
    ;
  }

  /** {@inheritDoc} */
  @Override
  public String getId() { return "glassfish_plugin"; }

  /** {@inheritDoc} */
  @Override
  public String getName() { return "GlassFish EJB Plugin"; }

  /** {@inheritDoc} */
  @Override
  public String getAuthor() { return null; }

  /** {@inheritDoc} */
  @Override
  public String getWebsite() { return null; }
}
