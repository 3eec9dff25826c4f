/*
 * Registers bytecode processors with the JRebel integration so that classes of a WebSphere server,
 * either classic WAS or Liberty, are patched as they load. checkDependencies enables the plugin
 * only for the system class loader, and only when one of two launcher classes is visible. preinit
 * then takes the Integration singleton and registers processors in a fixed sequence: a common web,
 * servlet and MicroProfile set, then a server-specific set chosen by isLiberty, then EJB,
 * injection, naming, JAX-RS and timer processors for both servers. Two static flags, read from the
 * JRebel configuration when the class initializes, control the optional registrations and one log
 * line.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.websphere.common.BundleBasedModuleLifeCycleManagerCBP;
import org.zeroturnaround.jrebel.websphere.common.DeployedAppInfoBaseCBP;
import org.zeroturnaround.jrebel.websphere.common.DeployedApplicationImplCBP;
import org.zeroturnaround.jrebel.websphere.common.DeployedModuleCBP;
import org.zeroturnaround.jrebel.websphere.common.DeployedModuleInfoImplCBP;
import org.zeroturnaround.jrebel.websphere.common.SimpleDeployedAppInfoBaseCBP;
import org.zeroturnaround.jrebel.websphere.common.UtilImpl_BidirectionalMapCBP;
import org.zeroturnaround.jrebel.websphere.common.VirtualEnclosingApplicationCBP;
import org.zeroturnaround.jrebel.websphere.common.WABInstallerWABDeployedAppInfoCBP;
import org.zeroturnaround.jrebel.websphere.common.WebContainerCBP;
import org.zeroturnaround.jrebel.websphere.common.WebModuleHandlerImplCBP;
import org.zeroturnaround.jrebel.websphere.common.WebModuleInfoImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.AbstractEJBRuntimeCBP;
import org.zeroturnaround.jrebel.websphere.ejb.AbstractInjectionEngineCBP;
import org.zeroturnaround.jrebel.websphere.ejb.AppClassLoaderCBP;
import org.zeroturnaround.jrebel.websphere.ejb.AutomaticTimerBeanCBP;
import org.zeroturnaround.jrebel.websphere.ejb.BeanMetaDataCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ComponentNameSpaceConfigurationCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ComponentNameSpaceConfigurationProviderImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.CompoundClassLoaderCBP;
import org.zeroturnaround.jrebel.websphere.ejb.DeployedModuleImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJBContainerImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJBMDOrchestratorCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJBModuleMetaDataImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJBPersistentTimerRuntimeImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJBStubClassGeneratorImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSContainerCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSHomeCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSWrapperCommonCBP;
import org.zeroturnaround.jrebel.websphere.ejb.HelpersCBP;
import org.zeroturnaround.jrebel.websphere.ejb.HomeOfHomesCBP;
import org.zeroturnaround.jrebel.websphere.ejb.InjectionProcessorCBP;
import org.zeroturnaround.jrebel.websphere.ejb.InjectionTargetCBP;
import org.zeroturnaround.jrebel.websphere.ejb.InjectionTargetFieldCBP;
import org.zeroturnaround.jrebel.websphere.ejb.JAXRSServerMetaDataBuilderCBP;
import org.zeroturnaround.jrebel.websphere.ejb.JAXRSServerMetaDataCBP;
import org.zeroturnaround.jrebel.websphere.ejb.JITDeployCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ModuleAnnotationsImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ModuleDataObjectCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ModuleInitDataAdapterCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ModuleInitDataCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ModuleInitDataImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.OSGiEJBModuleMetaDataImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.OSGiInjectionEngineImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ReferenceContextImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ResourceInjectionServiceImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.SchedulerImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.SecurityCollaboratorCBP;
import org.zeroturnaround.jrebel.websphere.ejb.SessionBeanOCBP;
import org.zeroturnaround.jrebel.websphere.ejb.TaskStoreImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.WASAnnotationHelperCBP;
import org.zeroturnaround.jrebel.websphere.ejb.WASEJBRuntimeImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.WASNameSpaceBinderImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.WSEJBWrapperCBP;
import org.zeroturnaround.jrebel.websphere.ejb.WebModuleMetaDataImplCBP_osgi;
import org.zeroturnaround.jrebel.websphere.ejb.WlpEJBRuntimeImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.was855.SharedEJBRuntimeImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.was855.WASModuleInitDataCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.WASWCCMMetaDataCBP;
import org.zeroturnaround.jrebel.websphere.jaxws.EJBJaxWsModuleInfoBuilderCBP;
import org.zeroturnaround.jrebel.websphere.jaxws.JaxWsExtensionFactoryCBP;
import org.zeroturnaround.jrebel.websphere.jaxws.JaxWsModuleInfoCBP;
import org.zeroturnaround.jrebel.websphere.jaxws.JaxWsModuleMetaDataListenerCBP;
import org.zeroturnaround.jrebel.websphere.jaxws.JrJaxWsWebEndpoint;
import org.zeroturnaround.jrebel.websphere.jaxws.JrLibertyJaxWsServlet;
import org.zeroturnaround.jrebel.websphere.microprofile.LibertyRestClientBeanCBP;
import org.zeroturnaround.jrebel.websphere.microprofile.PollingDynamicConfigCBP;
import org.zeroturnaround.jrebel.websphere.microprofile.PropertiesConfigSourceCBP;
import org.zeroturnaround.jrebel.websphere.scanning.was.ClassSourceDirectZipImplCBP;
import org.zeroturnaround.jrebel.websphere.scanning.was.ClassSourceMappedArchiveImpl_2CBP;
import org.zeroturnaround.jrebel.websphere.scanning.was.ClassSourceMappedJarImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.ServletConfigCBP;
import org.zeroturnaround.jrebel.websphere.servlet.ServletWrapperCBP;
import org.zeroturnaround.jrebel.websphere.servlet.WebAppCBP;
import org.zeroturnaround.jrebel.websphere.servlet.WebAppFilterManagerCBP;
import org.zeroturnaround.jrebel.websphere.servlet.WebAppFilterManagerChainCacheCBP;
import org.zeroturnaround.jrebel.websphere.servlet.WebAppImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.ArchiveImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.ArchiveInputStreamDataCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.WARFileAnnotationsDetectorCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.WARFileImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.WebAppConfigurationHelperCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.WebAppConfigurationImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.WebModuleMetaDataImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.ecs.AnnotationInfoCacheBucketCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.ecs.AnnotationScannerImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.ecs.ClassInfoManagerImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.was.ecs.ScannerContextImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.AdaptableContainerImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.AnnotationTargetsImpl_TargetsCBP;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.ClassSourceImpl_MappedContainerCBP;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.LibertyContextsServiceCBP;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.OsgiWebAppCBP;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.ServletContextFacadeCBP;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.WebAnnotationsImplCBP;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.annocache.UtilImpl_FileStampCBP;
import org.zeroturnaround.jrebel.websphere.wlp.BeanValidationExtensionHelperCBP;
import org.zeroturnaround.jrebel.websphere.wlp.DirectoryUpdateMonitorCBP;
import org.zeroturnaround.jrebel.websphere.wlp.HttpAuthenticationMechanismsTrackerCBP;
import org.zeroturnaround.jrebel.websphere.wlp.ValidationReleasableFactoryImplCBP;

/**
 * JRebel plugin entry point for WebSphere; checkDependencies decides whether the plugin applies,
 * and preinit performs every registration, so no processor exists until preinit runs.
 */
public class WebspherePlugin implements Plugin {

  /**
   * Used as the logger name for the EJB feature message in preinit, so log output from this plugin
   * is grouped under this prefix.
   */
  public static final String PRODUCT_PREFIX = "WebSphere";

  /**
   * Read once when the class initializes, so changing the property later in the same JVM has no
   * effect; when true, preinit adds the test-only processors at the start and at the end of its
   * registrations.
   */
  public static final boolean TestHacksEnabled = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  /**
   * Passes true as the default to getBoolean, so the feature is reported as on unless the property
   * says otherwise; within this class its value is only logged by preinit.
   */
  public static final boolean Feature_AddEjb = ConfigurationFactory.getInstance().getBoolean("rebel.feature.websphere.addejb", true);

  /**
   * Order: processors common to both servers, then either the Liberty or the WAS set chosen by
   * isLiberty(), then the EJB, naming, JAX-RS and timer processors registered for both. Test-only
   * processors are added at two points, each guarded by TestHacksEnabled.
   */
  public void preinit() {
    // One Integration instance receives every registration below; each call adds a processor keyed
    // by the fully qualified name of the target class.
    Integration i = IntegrationFactory.getInstance();

    // Test-only hooks are registered before any production processor, and only when the
    // configuration flag read at class initialization is true.
    if (TestHacksEnabled) {
      i.addIntegrationProcessor("com.ibm.ws.tcp.channel.impl.TCPChannelConfiguration", new TCPChannelConfigurationCBP());
      i.addIntegrationProcessor("com.ibm.ws.security.javaeesec.cdi.extensions.HttpAuthenticationMechanismsTracker",
          new HttpAuthenticationMechanismsTrackerCBP());
    }

    // From here until the server branch, registrations apply to both WAS and Liberty: annotation
    // map utility, web application, filter manager and its chain cache, servlet config and
    // wrapper, MicroProfile config sources and the REST client bean.
    i.addIntegrationProcessor("com.ibm.ws.anno.util.internal.UtilImpl_BidirectionalMap", new UtilImpl_BidirectionalMapCBP());
    i.addIntegrationProcessor("com.ibm.ws.webcontainer.webapp.WebApp", new WebAppCBP());

    i.addIntegrationProcessor("com.ibm.ws.webcontainer.filter.WebAppFilterManager", new WebAppFilterManagerCBP());
    // The nested class is addressed with the binary name using '$', which is the form a class name
    // takes at load time; a dotted inner name would not match.
    i
        .addIntegrationProcessor("com.ibm.ws.webcontainer.filter.WebAppFilterManager$ChainCache", new WebAppFilterManagerChainCacheCBP());

    i.addIntegrationProcessor("com.ibm.ws.webcontainer.servlet.ServletConfig", new ServletConfigCBP());
    i.addIntegrationProcessor("com.ibm.ws.webcontainer.servlet.ServletWrapper", new ServletWrapperCBP());

    i.addIntegrationProcessor("com.ibm.ws.microprofile.config.sources.PropertiesConfigSource", new PropertiesConfigSourceCBP());
    i.addIntegrationProcessor("com.ibm.ws.microprofile.config.archaius.composite.PollingDynamicConfig", new PollingDynamicConfigCBP());
    i.addIntegrationProcessor("com.ibm.ws.microprofile.rest.client.cdi.LibertyRestClientBean", new LibertyRestClientBeanCBP());

    // Among the registrations before the server branch, this is the only one wrapped with
    // duplicate patching protection.
    i.addIntegrationProcessor("com.ibm.wsspi.webcontainer.facade.ServletContextFacade",
        new ServletContextFacadeCBP().withDuplicatePatchingProtection());

    // isLiberty is evaluated once per preinit call, and exactly one of the two branches registers
    // its set. For example, a Liberty install whose system class loader finds the kernel Launcher
    // takes this branch and skips every WAS-only processor below.
    if (isLiberty()) {
      i.addIntegrationProcessor("com.ibm.ws.app.manager.module.internal.WebModuleInfoImpl", new WebModuleInfoImplCBP());
      // The array form registers one processor instance for every listed class name, so the
      // handler implementation and its base class are both patched by the same
      // WebModuleHandlerImplCBP.
      i.addIntegrationProcessor(new String[] { "com.ibm.ws.app.manager.web.internal.WebModuleHandlerImpl",
          "com.ibm.ws.app.manager.module.internal.ModuleHandlerBase" }, new WebModuleHandlerImplCBP());
      // DeployedAppInfoBase is also listed in the array registration that follows, so this class
      // receives two processors: this one and SimpleDeployedAppInfoBaseCBP.
      i.addIntegrationProcessor("com.ibm.ws.app.manager.module.internal.DeployedAppInfoBase", new DeployedAppInfoBaseCBP());
      i.addIntegrationProcessor("com.ibm.ws.app.manager.module.internal.DeployedModuleInfoImpl", new DeployedModuleInfoImplCBP());
      i.addIntegrationProcessor("com.ibm.ws.app.manager.wab.internal.WABInstaller$WABDeployedAppInfo",
          new WABInstallerWABDeployedAppInfoCBP());
      i.addIntegrationProcessor(new String[] { "com.ibm.ws.app.manager.module.internal.DeployedAppInfoBase",
          "com.ibm.ws.app.manager.module.internal.SimpleDeployedAppInfoBase" }, new SimpleDeployedAppInfoBaseCBP());
      i.addIntegrationProcessor("com.ibm.ws.webcontainer.osgi.container.DeployedModule", new DeployedModuleCBP());
      i.addIntegrationProcessor("com.ibm.ws.webcontainer.osgi.WebContainer", new WebContainerCBP());

      // Four names cover both the internal and the api.internal package spellings of the adaptable
      // and interpreted container classes, and all four share one processor instance.
      i.addIntegrationProcessor(new String[] { "com.ibm.ws.adaptable.module.internal.AdaptableContainerImpl",
          "com.ibm.ws.adaptable.module.api.internal.AdaptableContainerImpl",
          "com.ibm.ws.adaptable.module.internal.InterpretedContainerImpl",
          "com.ibm.ws.adaptable.module.api.internal.InterpretedContainerImpl" }, new AdaptableContainerImplCBP());
      i.addIntegrationProcessor("com.ibm.ws.webcontainer.osgi.webapp.WebApp", new OsgiWebAppCBP());
      i.addIntegrationProcessor("com.ibm.ws.jaxws.webcontainer.JaxWsExtensionFactory", new JaxWsExtensionFactoryCBP());
      i.addIntegrationProcessor("com.ibm.ws.jaxws.support.JaxWsModuleMetaDataListener", new JaxWsModuleMetaDataListenerCBP());
      // Makes the Liberty JAX-WS servlet implement JrLibertyJaxWsServlet by adding a method
      // compiled from this source string. The method casts the servlet's endpoint field to
      // JrJaxWsWebEndpoint, whose name is taken from the class at runtime, and forwards the
      // endpoint info to it. The cast succeeds only when the endpoint's class has been given that
      // interface by the registration that follows.
      i.addIntegrationProcessor(
          "com.ibm.ws.jaxws.webcontainer.LibertyJaxWsServlet",
          CBPs.implement(JrLibertyJaxWsServlet.class).withMethod(
              "public void setWsEndpointInfo(Object epInfo) {  (("
                  + JrJaxWsWebEndpoint.class.getName()
                  + ") endpoint).setEndpointInfo(epInfo);"
                  + "}"));
      // Gives the abstract endpoint the JrJaxWsWebEndpoint interface, with a setter that casts its
      // argument to the server's EndpointInfo type and stores it in the endpointInfo field. This
      // is the receiving side of the servlet method added just above.
      i.addIntegrationProcessor(
          "com.ibm.ws.jaxws.endpoint.AbstractJaxWsWebEndpoint",
          CBPs.implement(JrJaxWsWebEndpoint.class).withMethod(
              "public void setEndpointInfo(Object epInfo) {  endpointInfo = (com.ibm.ws.jaxws.metadata.EndpointInfo) epInfo;" +
                  "}"));

      // JAX-WS module info and its EJB builder are patched only on Liberty; the listener and
      // extension factory registered above belong to the same Liberty-only group.
      i.addIntegrationProcessor("com.ibm.ws.jaxws.metadata.JaxWsModuleInfo", new JaxWsModuleInfoCBP());
      i.addIntegrationProcessor("com.ibm.ws.jaxws.ejb.EJBJaxWsModuleInfoBuilder", new EJBJaxWsModuleInfoBuilderCBP());

      i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.osgi.internal.metadata.OSGiEJBModuleMetaDataImpl",
          new OSGiEJBModuleMetaDataImplCBP());

      // Liberty's EJB runtime gets WlpEJBRuntimeImplCBP here, while the WAS runtime class is
      // handled by WASEJBRuntimeImplCBP in the block shared by both servers.
      i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.osgi.internal.EJBRuntimeImpl", new WlpEJBRuntimeImplCBP());
      i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.osgi.internal.ModuleInitDataImpl", new ModuleInitDataImplCBP());
      i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.osgi.internal.ModuleInitDataAdapter", new ModuleInitDataAdapterCBP());

      // Only Liberty's application class loader is patched here; the compound class loader
      // registration later in this method applies whichever branch runs.
      i.addIntegrationProcessor("com.ibm.ws.classloading.internal.AppClassLoader", new AppClassLoaderCBP());

      i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.remote.internal.EJBStubClassGeneratorImpl",
          new EJBStubClassGeneratorImplCBP());

      i.addIntegrationProcessor("com.ibm.ws.webcontainer.osgi.metadata.WebModuleMetaDataImpl", new WebModuleMetaDataImplCBP_osgi());
      i.addIntegrationProcessor("com.ibm.ws.anno.targets.internal.AnnotationTargetsImpl_Targets",
          new AnnotationTargetsImpl_TargetsCBP());

      // The annocache package has a class with the same simple name as the anno target above, and
      // its processor shares a simple name with the imported one. The fully qualified processor
      // class keeps the two apart.
      i.addIntegrationProcessor("com.ibm.ws.annocache.targets.internal.AnnotationTargetsImpl_Targets",
          new org.zeroturnaround.jrebel.websphere.servlet.wlp.annocache.AnnotationTargetsImpl_TargetsCBP());

      // File-stamp utility of the annocache package, registered alongside that package's targets
      // processor.
      i.addIntegrationProcessor("com.ibm.ws.annocache.util.internal.UtilImpl_FileStamp", new UtilImpl_FileStampCBP());

      i.addIntegrationProcessor("com.ibm.ws.anno.classsource.internal.ClassSourceImpl_MappedContainer",
          new ClassSourceImpl_MappedContainerCBP());

      // Web and module annotation services are both patched so that annotation data held by the
      // container can be processed for reloaded classes.
      i.addIntegrationProcessor("com.ibm.ws.container.service.annotations.internal.WebAnnotationsImpl", new WebAnnotationsImplCBP());
      i.addIntegrationProcessor("com.ibm.ws.container.service.annotations.internal.ModuleAnnotationsImpl", new ModuleAnnotationsImplCBP());

      i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.timer.persistent.osgi.internal.EJBPersistentTimerRuntimeImpl",
          new EJBPersistentTimerRuntimeImplCBP());

      // Both package spellings of the OSGi injection engine share one processor instance.
      i.addIntegrationProcessor(new String[] { "com.ibm.ws.injectionengine.osgi.internal.OSGiInjectionEngineImpl",
          "com.ibm.ws.injectionengine.OSGiInjectionEngineImpl" }, new OSGiInjectionEngineImplCBP());

      // Bean validation extension helper and releasable factory are registered together in this
      // Liberty-only section.
      i.addIntegrationProcessor("com.ibm.ws.beanvalidation.service.BeanValidationExtensionHelper", new BeanValidationExtensionHelperCBP());
      i.addIntegrationProcessor("com.ibm.ws.beanvalidation.v11.cdi.internal.ValidationReleasableFactoryImpl",
          new ValidationReleasableFactoryImplCBP());

      // The OpenWebBeans contexts service is registered under its Liberty-specific class name.
      i.addIntegrationProcessor("org.apache.webbeans.context.LibertyContextsService", new LibertyContextsServiceCBP());
    } else { // WAS
      // WAS branch, taken when the Liberty launcher resource is absent, for example on a classic
      // server started through WSPreLauncher.
      i.addIntegrationProcessor("com.ibm.ws.runtime.component.DeployedApplicationImpl", new DeployedApplicationImplCBP());

      i.addIntegrationProcessor("com.ibm.ws.webcontainer.metadata.WebModuleMetaDataImpl", new WebModuleMetaDataImplCBP());

      // Web application implementation, configuration and configuration helper are registered as a
      // group for WAS.
      i.addIntegrationProcessor("com.ibm.ws.webcontainer.webapp.WebAppImpl", new WebAppImplCBP());
      i.addIntegrationProcessor("com.ibm.ws.webcontainer.webapp.WebAppConfigurationImpl", new WebAppConfigurationImplCBP());
      i.addIntegrationProcessor("com.ibm.ws.webcontainer.webapp.WebAppConfigurationHelper", new WebAppConfigurationHelperCBP());

      i.addIntegrationProcessor("org.eclipse.jst.j2ee.commonarchivecore.internal.impl.WARFileImpl", new WARFileImplCBP());

      i.addIntegrationProcessor("com.ibm.ws.ecs.internal.scan.context.impl.ScannerContextImpl", new ScannerContextImplCBP());
      // Fully qualified because this processor's package differs from the imported ecs processors;
      // it targets the ecs class info cache.
      i.addIntegrationProcessor("com.ibm.ws.ecs.internal.info.impl.ClassInfoCache", new org.zeroturnaround.jrebel.websphere.servlet.was.ecs.ClassInfoCacheCBP());
      i.addIntegrationProcessor("com.ibm.ws.ecs.internal.info.impl.AnnotationInfoCacheBucket", new AnnotationInfoCacheBucketCBP());
      i.addIntegrationProcessor("com.ibm.ws.ecs.internal.scan.impl.AnnotationScannerImpl", new AnnotationScannerImplCBP());
      i.addIntegrationProcessor("com.ibm.ws.ecs.internal.info.impl.ClassInfoManagerImpl", new ClassInfoManagerImplCBP());

      i.addIntegrationProcessor("org.eclipse.jst.j2ee.commonarchivecore.internal.helpers.WARFileAnnotationsDetector",
          new WARFileAnnotationsDetectorCBP());

      i.addIntegrationProcessor("org.eclipse.jst.j2ee.commonarchivecore.internal.impl.ArchiveImpl", new ArchiveImplCBP());
      // The amm scanner context and its WAR fragment variant share this processor. It is named by
      // its full package because an ecs processor with the same simple name is imported.
      i.addIntegrationProcessor(new String[] { "com.ibm.ws.amm.scan.context.ScannerContextImpl",
          "com.ibm.ws.amm.scan.context.WARFragmentScannerContext" }, new org.zeroturnaround.jrebel.websphere.servlet.was.ScannerContextImplCBP());

      // WAR fragment archives get their own processor, next to the WARFileImpl and ArchiveImpl
      // registrations for the common archive classes.
      i.addIntegrationProcessor("org.eclipse.jst.j2ee.commonarchivecore.internal.impl.WARFragmentFileImpl", new WARFragmentFileImplCBP());

      i.addIntegrationProcessor("com.ibm.wsspi.amm.scan.context.ArchiveInputStreamData", new ArchiveInputStreamDataCBP());
      // The name space configuration implementation and its SPI type share one processor.
      i.addIntegrationProcessor(new String[] { "com.ibm.ws.util.CompNameSpaceConfigImpl",
          "com.ibm.wsspi.injectionengine.ComponentNameSpaceConfiguration" }, new ComponentNameSpaceConfigurationCBP());
      i.addIntegrationProcessor("com.ibm.ws.injectionengine.AbstractInjectionEngine", new AbstractInjectionEngineCBP());
      i.addIntegrationProcessor("com.ibm.ws.security.core.SecurityCollaborator", new SecurityCollaboratorCBP());

      // OSGi enclosing-application and bundle module lifecycle classes are registered only on WAS.
      i.addIntegrationProcessor("com.ibm.ws.osgi.javaee.extender.runtime.VirtualEnclosingApplication", new VirtualEnclosingApplicationCBP());

      i.addIntegrationProcessor("com.ibm.ws.osgi.javaee.extender.runtime.BundleBasedModuleLifeCycleManager",
          new BundleBasedModuleLifeCycleManagerCBP());

      // Three class-source implementations of the annotation archive layer (mapped archive, mapped
      // jar and direct zip) each get a matching processor.
      i.addIntegrationProcessor("com.ibm.ws.anno.archive.impl.ClassSourceMappedArchiveImpl_2", new ClassSourceMappedArchiveImpl_2CBP());
      i.addIntegrationProcessor("com.ibm.ws.anno.classsource.impl.ClassSourceMappedJarImpl", new ClassSourceMappedJarImplCBP());
      i.addIntegrationProcessor("com.ibm.ws.anno.archive.impl.ClassSourceDirectZipImpl", new ClassSourceDirectZipImplCBP());
    }

    // Resource injection service and JAX-RS metadata are registered after the branch, so they
    // apply to both servers.
    i.addIntegrationProcessor("com.ibm.ws.webbeans.services.ResourceInjectionServiceImpl", new ResourceInjectionServiceImplCBP());

    i.addIntegrationProcessor("com.ibm.ws.jaxrs.metadata.JAXRSServerMetaDataBuilder", new JAXRSServerMetaDataBuilderCBP());
    i.addIntegrationProcessor("com.ibm.ws.jaxrs.metadata.JAXRSServerMetaData", new JAXRSServerMetaDataCBP());

    // Logs the EJB feature flag under the WebSphere logger on every preinit call, before the EJB
    // processors are registered.
    LoggerFactory.getLogger(PRODUCT_PREFIX).info("Can find new EJBs : " + Feature_AddEjb);
    // WAS and Liberty target classes are mixed in this block; most registrations carry duplicate
    // patching protection, except HomeOfHomes, WASEJBRuntimeImpl and the timer
    // and naming helpers below.
    i.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", (new CompoundClassLoaderCBP()).withDuplicatePatchingProtection());
    // JIT deployment, session bean, container and metadata classes from here on are registered for
    // both servers, whichever branch ran.
    i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.jitdeploy.JITDeploy", (new JITDeployCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ejs.container.SessionBeanO", (new SessionBeanOCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ejs.container.EJSContainer", (new EJSContainerCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ejs.csi.EJBModuleMetaDataImpl", (new EJBModuleMetaDataImplCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ejs.container.BeanMetaData", (new BeanMetaDataCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ws.metadata.ejb.ModuleInitData", (new ModuleInitDataCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ws.metadata.ModuleDataObject", (new ModuleDataObjectCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ejs.container.EJSWrapperCommon", (new EJSWrapperCommonCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ejs.container.HomeOfHomes", new HomeOfHomesCBP());
    i.addIntegrationProcessor("com.ibm.ejs.container.WSEJBWrapper", (new WSEJBWrapperCBP()).withDuplicatePatchingProtection());
    // The same protected processor instance covers the WAS runtime component and the Liberty OSGi
    // versions of the EJB container class.
    i.addIntegrationProcessor(new String[] { "com.ibm.ws.runtime.component.EJBContainerImpl",
        "com.ibm.ws.ejbcontainer.osgi.internal.EJBContainerImpl" }, (new EJBContainerImplCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.runtime.AbstractEJBRuntime",
        (new AbstractEJBRuntimeCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ws.metadata.ejb.EJBMDOrchestrator", (new EJBMDOrchestratorCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ejs.container.EJSHome", (new EJSHomeCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ws.webcontainer.annotation.WASAnnotationHelper",
        (new WASAnnotationHelperCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.wsspi.injectionengine.InjectionProcessor", (new InjectionProcessorCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.wsspi.injectionengine.InjectionTargetField",
        (new InjectionTargetFieldCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.wsspi.injectionengine.InjectionTarget", (new InjectionTargetCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ws.injectionengine.ReferenceContextImpl", (new ReferenceContextImplCBP()).withDuplicatePatchingProtection());
    // Deployed module implementation uses the protected form, unlike the WAS EJB runtime
    // registered right after it.
    i.addIntegrationProcessor("com.ibm.ws.runtime.component.DeployedModuleImpl", (new DeployedModuleImplCBP()).withDuplicatePatchingProtection());
    i.addIntegrationProcessor("com.ibm.ws.runtime.component.WASEJBRuntimeImpl", new WASEJBRuntimeImplCBP());

    // Automatic timer beans, the scheduler and the name space configuration provider are
    // registered without protection.
    i.addIntegrationProcessor("com.ibm.ws.metadata.ejb.AutomaticTimerBean", new AutomaticTimerBeanCBP());
    i.addIntegrationProcessor("com.ibm.ws.scheduler.SchedulerImpl", new SchedulerImplCBP());
    i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.runtime.ComponentNameSpaceConfigurationProviderImpl",
        new ComponentNameSpaceConfigurationProviderImplCBP());
    // Shared EJB runtime and the WAS WCCM and module init metadata use processors from separate
    // version-specific packages.
    i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.runtime.SharedEJBRuntimeImpl", new SharedEJBRuntimeImplCBP());
    i.addIntegrationProcessor("com.ibm.ws.metadata.ejb.WASWCCMMetaData", new WASWCCMMetaDataCBP());
    i.addIntegrationProcessor("com.ibm.ws.metadata.ejb.WASModuleInitData", new WASModuleInitDataCBP());

    // Naming helpers and the WAS name space binder close the set of registrations for both
    // servers.
    i.addIntegrationProcessor("com.ibm.ws.naming.util.Helpers", new HelpersCBP());
    i.addIntegrationProcessor("com.ibm.ws.runtime.component.WASNameSpaceBinderImpl", new WASNameSpaceBinderImplCBP());

    // Second test-only block, evaluated after all production processors have been registered.
    if (TestHacksEnabled) {
      // The directory update monitor is patched only when test hacks are on and rebel.fast_deploy
      // is false; with fast deploy enabled it is left alone.
      if (!ConfigurationFactory.getInstance().getBoolean("rebel.fast_deploy")) {
        i.addIntegrationProcessor("com.ibm.ws.kernel.filemonitor.internal.DirectoryUpdateMonitor", new DirectoryUpdateMonitorCBP());
      }

      // The task store is patched whenever test hacks are enabled, whatever the fast_deploy
      // setting.
      i.addIntegrationProcessor("com.ibm.ws.scheduler.TaskStoreImpl", new TaskStoreImplCBP());
    }
  }

  /**
   * Accepts only the system class loader, so a call for any other loader returns false before any
   * resource lookup.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Both operands must hold. For example, with cl equal to the system loader, a classic server
    // where crs finds WSPreLauncher returns true, and a Liberty server where crs finds the kernel
    // Launcher also returns true. Lookups go through crs here, while isLiberty queries the system
    // class loader directly.
    return cl == MiscUtil.getSystemClassLoader()
        && (crs.getClassResource("com.ibm.wsspi.bootstrap.WSPreLauncher") != null ||
            crs.getClassResource("com.ibm.ws.kernel.boot.Launcher") != null);
  }

  // Liberty is detected by the presence of its kernel boot launcher on the system class path
  private static boolean isLiberty() {
    // The loader used here does not depend on any plugin argument, so the result is the same for
    // every preinit call in one JVM.
    ClassLoader systemClassLoader = MiscUtil.getSystemClassLoader();
    // Uses a slash-separated resource path ending in .class, the form ClassLoader.getResource
    // expects. A server found only through WSPreLauncher in checkDependencies gets false here and
    // takes the WAS branch.
    return systemClassLoader.getResource("com/ibm/ws/kernel/boot/Launcher.class") != null;
  }

  public String getDescription() {
    // Returns an HTML list-item fragment rather than plain text.
    return "<li>Supports adding new methods to EJB interfaces.</li>";
  }

  public String getId() {
    // Fixed identifier string for this plugin.
    return "websphere_plugin";
  }

  public String getName() {
    // Display name of the plugin.
    return "Websphere EJB Plugin";
  }

  public String getAuthor() {
    // Returns null; no author value is supplied.
    return null;
  }

  public String getWebsite() {
    // Returns null; no website value is supplied.
    return null;
  }

}
