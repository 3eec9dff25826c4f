/*
 * Registers the toolbar's bytecode processors with the integration factory and starts SQL
 * diagnostics when the plugin is pre-initialised. Each processor is bound to one of the class sets
 * held in JdbcClasses, and two of them share JdbcClasses.allClasses. checkDependencies always
 * returns true, so the plugin is enabled for every class loader. The descriptive getters all
 * return null.
 */
package org.zeroturnaround.jrebel.toolbar;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.SQLDiagnosticsInfoProvider;

public class ToolbarSQLPlugin implements Plugin {
	
	public static final String PRODUCT_PREFIX = "Toolbar-SQL";

	public void preinit() {
		IntegrationFactory.getInstance().addIntegrationProcessor(JdbcClasses.drivers, new DriverCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(JdbcClasses.allClasses, new SafeNopConstructorCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(JdbcClasses.allClasses, new PublicClassesCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(JdbcClasses.finalClasses, new FinalClassesCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(JdbcClasses.classesWithFinalMethods, new FinalMethodsCBP());
    
    SQLDiagnosticsInfoProvider.init();
	}
	
	public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
		return true;
	}

	public String getId() {
		return "toolbar_plugin";
	}

	public String getName() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public String getAuthor() {
		return null;
	}

	public String getWebsite() {
		return null;
	}

	public String getSupportedVersions() {
		return null;
	}

	public String getTestedVersions() {
		return null;
	}

}
