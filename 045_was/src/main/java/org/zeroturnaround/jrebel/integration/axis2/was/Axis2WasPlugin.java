/*
 * Registers bytecode processors with the integration so that WAS classes for web services, the web
 * container, application deployment, WSDL generation and module archive loading are patched as
 * they load. preinit does all the registration, keyed by fully qualified class name.
 * checkDependencies gates the plugin by probing for two bootstrap classes. The remaining methods
 * return fixed descriptive values.
 */
package org.zeroturnaround.jrebel.integration.axis2.was;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.Axis2UtilsCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.DefinitionImplCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.DeployedApplicationImplCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.DirectoryLoadStrategyImplCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.MetaDataEventCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.ModuleFileImplCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.ServletConfigCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.WASAxis2ComponentImplCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.WASAxis2ExtensionProcessorCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.WASAxis2MetaDataProcessorCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.WASAxis2ServletCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.WASWSDLGeneratorCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.WSModuleDescriptorImplCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.WebAppCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.WebAppConfigurationCBP;
import org.zeroturnaround.jrebel.integration.axis2.was.cbp.WebContainerCBP;

public class Axis2WasPlugin implements Plugin {
	/**
	 * Also used by the reloader as its logger name, so both log under the same tag.
	 */
	public static String TAG = "WebSphere-Axis2";

	public void preinit() {
		// Each processor is registered against the fully qualified name of the class it patches,
		// so the strings must match the WAS class names exactly.
		Integration i = IntegrationFactory.getInstance();

		i.addIntegrationProcessor("com.ibm.ws.websvcs.desc.WSModuleDescriptorImpl", new WSModuleDescriptorImplCBP());
		i.addIntegrationProcessor("com.ibm.ws.websvcs.deployment.WASAxis2MetaDataProcessor", new WASAxis2MetaDataProcessorCBP());
		i.addIntegrationProcessor("com.ibm.ws.websvcs.component.WASAxis2ComponentImpl", new WASAxis2ComponentImplCBP());
		i.addIntegrationProcessor("com.ibm.ws.websvcs.transport.http.WASAxis2Servlet", new WASAxis2ServletCBP());
		i.addIntegrationProcessor("com.ibm.ws.websvcs.utils.Axis2Utils", new Axis2UtilsCBP());
		i.addIntegrationProcessor("com.ibm.ws.websvcs.extension.WASAxis2ExtensionProcessor", new WASAxis2ExtensionProcessorCBP());
		i.addIntegrationProcessor("com.ibm.ws.webcontainer.webapp.WebApp", new WebAppCBP());
		i.addIntegrationProcessor("com.ibm.ws.webcontainer.webapp.WebAppConfiguration", new WebAppConfigurationCBP());
		i.addIntegrationProcessor("com.ibm.ws.webcontainer.WebContainer", new WebContainerCBP());
		i.addIntegrationProcessor("com.ibm.ws.websvcs.wsdl.WASWSDLGenerator", new WASWSDLGeneratorCBP());
		i.addIntegrationProcessor("com.ibm.ws.runtime.component.DeployedApplicationImpl", new DeployedApplicationImplCBP());
		i.addIntegrationProcessor("com.ibm.wsdl.DefinitionImpl", new DefinitionImplCBP());
		// The patched component, extension processor and WSDL generator rely on these: the event
		// they get must be a JrMetaDataEvent, the servlet configs Axis2Reloadable, the module file a
		// JrModuleFile, and the rebel scan they mark is read by the directory load strategy.
		i.addIntegrationProcessor("com.ibm.ws.runtime.metadata.MetaDataEvent", new MetaDataEventCBP());
		i.addIntegrationProcessor("com.ibm.ws.webcontainer.servlet.ServletConfig", new ServletConfigCBP());
		i.addIntegrationProcessor("org.eclipse.jst.j2ee.commonarchivecore.internal.impl.ModuleFileImpl", new ModuleFileImplCBP());
		i.addIntegrationProcessor("org.eclipse.jst.j2ee.commonarchivecore.internal.strategy.DirectoryLoadStrategyImpl", new DirectoryLoadStrategyImplCBP());
	}

	public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
		// The plugin activates only when both classes resolve through crs; if either lookup
		// returns null, this returns false and nothing here is used.
		boolean isWAS = crs.getClassResource("com.ibm.wsspi.bootstrap.WSPreLauncher") != null;
		boolean isWAS8 = crs.getClassResource("com.ibm.ws.bootstrap.BootHandlerException") != null;
		return isWAS && isWAS8;
	}

	public String getId() {
		return "axis2_was_plugin";
	}

	public String getName() {
		return "Axis2 WAS plugin";
	}

	public String getDescription() {
		// Returned as an HTML list-item fragment rather than plain text.
		return "<li>adds, removes, reloads web services defined using JAXWS annotations</li>";
	}

	/**
	 * This should be null.
	 */
	public String getAuthor() {
		return null;
	}

	public String getWebsite() {
		return "www.talnolio.com";
	}

	public String getSupportedVersions() {
		// Gives an open-ended lower bound, while the tested version below names only that same
		// release.
		return "WAS 8.0.0.0 +";
	}

	public String getTestedVersions() {
		return "WAS 8.0.0.0";
	}
}
