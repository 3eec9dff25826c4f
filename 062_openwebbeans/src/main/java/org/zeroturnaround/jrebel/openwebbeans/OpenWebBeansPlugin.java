/*
 * Plugs OpenWebBeans support, along with OpenEJB, TomEE, Tomcat, xbean and com.ibm.ws class
 * support, into the integration runtime by binding the *CBP processors to fully qualified class
 * names. checkDependencies gates the plugin on whether the OpenWebBeans BeanManagerImpl class
 * resource can be found. preinit then takes the shared Integration instance and registers every
 * processor against its target class or classes. The class keeps no state of its own beyond two
 * public string constants, and its remaining methods return fixed identifying values.
 */
package org.zeroturnaround.jrebel.openwebbeans;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.openwebbeans.cbp.AbstractContextCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.AbstractInjectionTargetBeanCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.AbstractMetaDataDiscoveryCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.AbstractOwbBeanCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.AbstractProxyFactoryCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.AnnotatedElementFactoryCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.ApplicationScopedBeanInterceptorHandlerCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.BeanAttributesImplCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.BeanManagerImplCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.CdiArchiveCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.ClassUtilCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.ContextConfigCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.DefaultBeanArchiveServiceCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.EventImplCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.InjectableFieldCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.InjectionResolverCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.InjectionTargetBeanCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.InjectionTargetImplCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.InterceptorHandlerCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.InterceptorHandlerMethodMapCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.ManagedBeanCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.NormalScopeProxyFactoryCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.NormalScopedBeanInterceptorHandlerCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.ProcessProducerImplCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.SpecializationUtilCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.StatelessInstanceManagerCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.WebBeansELResolverCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.WebContextsServiceCBP;
import org.zeroturnaround.jrebel.openwebbeans.cbp.WebXmlCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.AnnotationDeployerDiscoverAnnotatedBeansCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.AnnotationDeployerProcessAnnotatedBeansCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.AssemblerCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.BeanContextCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.BeansCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.BeansDeployerCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.BeansInfoCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.CdiEjbBeanCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.CdiResourceInjectionServiceCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.CdiScannerCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.ConfigurationFactoryCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.CoreContainerSystemCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.CxfServiceCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.DeploymentLoaderCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.EjbJarBuilderCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.EjbJarCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.EjbJarInfoBuilderCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.EjbJarInfoCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.FinderFactoryModuleLimitedFinderCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.InjectionProcessorCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JndiBuilderCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JtaEntityManagerCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.LocalBeanProxyFactoryCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.MemoryTimerStoreCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.ModuleCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.NamingContextListenerCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.ObjectRecipeFieldMemberCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.OpenEJBContextConfigCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.OpenEJBLifecycleCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.RESTServiceCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.ReadDescriptorsCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.ScheduleDataCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.SessionBeanCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.TomcatJndiBuilderCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.TomcatWebAppBuilderCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.WebAppCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.WebContextCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.WebModuleCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.WebappAggregatedArchiveCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.WsServiceCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.naming.ContextWrapperCBP;
import org.zeroturnaround.jrebel.openwebbeans.openejb.naming.IvmContextCBP;
import org.zeroturnaround.jrebel.openwebbeans.was.AbstractLifeCycleCBP;
import org.zeroturnaround.jrebel.openwebbeans.was.AlternativesManagerCBP;
import org.zeroturnaround.jrebel.openwebbeans.was.DecoratorsManagerCBP;
import org.zeroturnaround.jrebel.openwebbeans.was.InterceptorsManagerCBP;
import org.zeroturnaround.jrebel.openwebbeans.was.LibertyScannerServiceCBP;
import org.zeroturnaround.jrebel.openwebbeans.was.ScannerServiceImplCBP;
import org.zeroturnaround.jrebel.openwebbeans.xbean.AnnotationFinderCBP;
import org.zeroturnaround.jrebel.openwebbeans.xbean.ClasspathArchiveCBP;
import org.zeroturnaround.jrebel.openwebbeans.xbean.JarArchiveCBP;

/**
 * Holds no mutable fields, so one instance can answer every call. All registration work is
 * confined to preinit.
 */
public class OpenWebBeansPlugin implements Plugin {
	
	/**
	 * A compile-time constant, so its value is copied into any class that references it; changing
	 * it means recompiling those classes too.
	 */
	public static final String PRODUCT_PREFIX = "OpenWebBeans";

	/**
	 * The key carries the same openwebbeans_plugin token that getId returns, so keep the two in
	 * step if either is renamed. Like PRODUCT_PREFIX it is inlined into referencing classes at
	 * compile time.
	 */
	public static final String ONLY_CHANGED_ARCHIVES_RESCAN = "rebel.openwebbeans_plugin.partial.rescan";

	/**
	 * Tests only whether the class resource exists. The classLoader argument is ignored, and
	 * nothing from the resource is read. For example, a Tomcat deployment without OpenWebBeans on
	 * its path yields false, even though many Tomcat and OpenEJB names are listed in preinit.
	 */
	@Override
	public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
		return classResourceSource.getClassResource("org.apache.webbeans.container.BeanManagerImpl") != null;
	}

	/**
	 * Targets are given as strings, so this method needs none of those container classes on its
	 * own classpath. Names from several containers can therefore sit side by side here.
	 */
	@Override
	public void preinit() {

		// This is the loader of the plugin class itself. It is handed to every registration except
		// the two com.ibm.ws ones, which use the overload without a loader.
		ClassLoader pluginClassLoader = getClass().getClassLoader();
		// This one Integration instance from the factory receives every registration made in this
		// method.
		Integration i  = IntegrationFactory.getInstance();

		// Each call builds a fresh processor, so processors share no instance state. The only
		// exceptions are the two calls that pass an array of names and so bind one instance to
		// several classes.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.BeanContext", new BeanContextCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.cdi.OpenEJBLifecycle", new OpenEJBLifecycleCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.cdi.CdiEjbBean", new CdiEjbBeanCBP());

		// Apart from ClassUtilCBP, the processors in this block come from the was package.
		// DecoratorsManager and InterceptorsManager are registered again further down with
		// processors of the same simple name from the cbp package, so each of those classes ends
		// up with two processors.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.inject.AlternativesManager", new AlternativesManagerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.util.ClassUtil", new ClassUtilCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.decorator.DecoratorsManager", new DecoratorsManagerCBP());

		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.intercept.InterceptorsManager", new InterceptorsManagerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.lifecycle.AbstractLifeCycle", new AbstractLifeCycleCBP());

		// These two lines use the overload without a class loader, unlike every other registration
		// in this method.
		i.addIntegrationProcessor("com.ibm.ws.webbeans.services.ScannerServiceImpl", new ScannerServiceImplCBP());
		i.addIntegrationProcessor("com.ibm.ws.webbeans.impl.scanner.LibertyScannerService", new LibertyScannerServiceCBP());

		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.cdi.CdiScanner", new CdiScannerCBP());
		// This target is the OpenEJB cdi BeansDeployer. The OpenWebBeans config BeansDeployer is a
		// different class and gets its own processor further down.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.cdi.BeansDeployer", new BeansDeployerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.config.EjbJarInfoBuilder", new EjbJarInfoBuilderCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.assembler.classic.EjbJarInfo", new EjbJarInfoCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.assembler.classic.JndiBuilder", new JndiBuilderCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.config.ReadDescriptors", new ReadDescriptorsCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.config.DeploymentLoader", new DeploymentLoaderCBP());
		// A $ in the name addresses a nested class by its binary name, here ModuleLimitedFinder
		// inside FinderFactory. The two AnnotationDeployer lines that follow use the same form.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.config.FinderFactory$ModuleLimitedFinder", new FinderFactoryModuleLimitedFinderCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.config.AnnotationDeployer$DiscoverAnnotatedBeans", new AnnotationDeployerDiscoverAnnotatedBeansCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.config.AnnotationDeployer$ProcessAnnotatedBeans", new AnnotationDeployerProcessAnnotatedBeansCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.jee.Beans", new BeansCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.cdi.CdiResourceInjectionService", new CdiResourceInjectionServiceCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.persistence.JtaEntityManager", new JtaEntityManagerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.assembler.classic.BeansInfo", new BeansInfoCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.corespi.scanner.AbstractMetaDataDiscovery", new AbstractMetaDataDiscoveryCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.corespi.scanner.xbean.CdiArchive", new CdiArchiveCBP());
		// BeanManagerImpl is both the class that checkDependencies looks for and a processing
		// target in its own right.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.container.BeanManagerImpl", new BeanManagerImplCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.container.InjectionResolver", new InjectionResolverCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.el22.WebBeansELResolver", new WebBeansELResolverCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.component.AbstractOwbBean", new AbstractOwbBeanCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.component.AbstractInjectionTargetBean", new AbstractInjectionTargetBeanCBP());
		// Same target class as the earlier DecoratorsManager registration. The fully qualified
		// processor name is required because the simple name DecoratorsManagerCBP is already
		// imported from the was package. The next line does the same for InterceptorsManager.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.decorator.DecoratorsManager", new org.zeroturnaround.jrebel.openwebbeans.cbp.DecoratorsManagerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.intercept.InterceptorsManager", new org.zeroturnaround.jrebel.openwebbeans.cbp.InterceptorsManagerCBP());

		// InterceptorHandler and its nested MethodMap are distinct class names, so each needs its
		// own registration below.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.intercept.NormalScopedBeanInterceptorHandler", new NormalScopedBeanInterceptorHandlerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.intercept.ApplicationScopedBeanInterceptorHandler", new ApplicationScopedBeanInterceptorHandlerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.intercept.InterceptorHandler", new InterceptorHandlerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.context.AbstractContext", new AbstractContextCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.intercept.InterceptorHandler$MethodMap", new InterceptorHandlerMethodMapCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.portable.AnnotatedElementFactory",new AnnotatedElementFactoryCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.portable.events.ProcessProducerImpl", new ProcessProducerImplCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.event.EventImpl", new EventImplCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.inject.InjectableField", new InjectableFieldCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.xml.DefaultBeanArchiveService", new DefaultBeanArchiveServiceCBP());
		// From here the block mixes Tomcat catalina, OpenWebBeans and OpenEJB targets.
		// Registration order across different names carries no dependency in this method.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.catalina.deploy.WebXml", new WebXmlCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.catalina.startup.ContextConfig", new ContextConfigCBP());
		// Fully qualified for the same reason as the second DecoratorsManager line. The simple
		// name BeansDeployerCBP is already imported from the openejb package, while this processor
		// targets org.apache.webbeans.config.BeansDeployer.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.config.BeansDeployer", new org.zeroturnaround.jrebel.openwebbeans.cbp.BeansDeployerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.util.SpecializationUtil", new SpecializationUtilCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.portable.InjectionTargetImpl", new InjectionTargetImplCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.component.ManagedBean", new ManagedBeanCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.component.InjectionTargetBean", new InjectionTargetBeanCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.component.BeanAttributesImpl", new BeanAttributesImplCBP());
		// The xbean finder archive classes and AnnotationFinder each get a processor under their
		// exact names.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.xbean.finder.archive.ClasspathArchive", new ClasspathArchiveCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.xbean.finder.archive.JarArchive", new JarArchiveCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.xbean.finder.AnnotationFinder", new AnnotationFinderCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.config.WebappAggregatedArchive", new WebappAggregatedArchiveCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.config.ConfigurationFactory", new ConfigurationFactoryCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.assembler.classic.Assembler", new AssemblerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.InjectionProcessor", new InjectionProcessorCBP());

		// TomEE catalina builder classes, followed by the OpenEJB assembler classes handled
		// together in the array call below.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.tomee.catalina.TomcatWebAppBuilder", new TomcatWebAppBuilderCBP());
		// One processor instance is bound to three class names. JndiBuilder therefore ends up with
		// two processors, this one plus the one registered on its own line.
		i.addIntegrationProcessor(pluginClassLoader, new String[] {"org.apache.openejb.assembler.classic.EjbJarBuilder", "org.apache.openejb.assembler.classic.JndiBuilder", "org.apache.openejb.assembler.classic.JaccPermissionsBuilder"}, new EjbJarBuilderCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.core.WebContext", new WebContextCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.tomee.catalina.TomcatJndiBuilder", new TomcatJndiBuilderCBP());
		// OpenEJB descriptor model classes (SessionBean, WebApp) and the config WebModule and
		// Module each get their own processor.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.jee.SessionBean", new SessionBeanCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.jee.WebApp", new WebAppCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.config.WebModule", new WebModuleCBP());

		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.config.Module", new ModuleCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.util.proxy.LocalBeanProxyFactory", new LocalBeanProxyFactoryCBP());

		// The two OpenEJB timer classes are registered separately, one processor each.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.core.timer.MemoryTimerStore", new MemoryTimerStoreCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.core.timer.ScheduleData", new ScheduleDataCBP());

		// $FieldMember names the nested FieldMember class of the xbean ObjectRecipe.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.xbean.recipe.ObjectRecipe$FieldMember", new ObjectRecipeFieldMemberCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.jee.EjbJar", new EjbJarCBP());
		
		// The concrete NormalScopeProxyFactory and AbstractProxyFactory are listed separately,
		// since each name is its own entry here.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.proxy.NormalScopeProxyFactory", new NormalScopeProxyFactoryCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.proxy.AbstractProxyFactory", new AbstractProxyFactoryCBP());

		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.core.CoreContainerSystem", new CoreContainerSystemCBP());
		
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.core.stateless.StatelessInstanceManager", new StatelessInstanceManagerCBP());

		// WebContextsServiceCBP is registered under two class names through separate instances.
		// The two contexts-service classes therefore share processing logic but not an object.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.web.context.WebContextsService", new WebContextsServiceCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.webbeans.context.LibertyContextsService", new WebContextsServiceCBP());

		// Web service and REST server classes from the OpenEJB server packages.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.server.webservices.WsService", new WsServiceCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.server.cxf.CxfService", new CxfServiceCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.server.cxf.pojo.PojoEndpoint", new PojoEndpointCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.server.rest.RESTService", new RESTServiceCBP());

		// One processor instance covers OpenEJBContextConfig under two package names, passed
		// together as an array.
		i.addIntegrationProcessor(pluginClassLoader, new String[] { "org.apache.tomee.catalina.OpenEJBContextConfig",
																	"org.apache.catalina.startup.OpenEJBContextConfig"},
																	new OpenEJBContextConfigCBP());

		// Naming classes: the Tomcat NamingContextListener, and the OpenEJB IvmContext and
		// ContextWrapper.
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.catalina.core.NamingContextListener", new NamingContextListenerCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.core.ivm.naming.IvmContext", new IvmContextCBP());
		i.addIntegrationProcessor(pluginClassLoader, "org.apache.openejb.core.ivm.naming.ContextWrapper", new ContextWrapperCBP());
		
		
	}

	/**
	 * This id string also appears inside ONLY_CHANGED_ARCHIVES_RESCAN, so renaming it without
	 * updating that key would leave them out of step.
	 */
	@Override
	public String getId() {
		return "openwebbeans_plugin";
	}

	@Override
	public String getName() {
		return "OpenWebBeans plugin";
	}

	/**
	 * The text is an HTML list-item fragment, so callers receive markup rather than plain text.
	 */
	@Override
	public String getDescription() {
		return "<li>Refreshes OpenWebBeans class metadata and wires changed dependencies on class change.</li>";
	}

	/**
	 * No author is supplied, and callers get null rather than an empty string.
	 */
	@Override
	public String getAuthor() {
		return null;
	}

	/**
	 * Likewise null for the website, so any caller must handle a missing value.
	 */
	@Override
	public String getWebsite() {
		return null;
	}
}
