/*
 * Contract implemented by patched application and module classes, so that reloading code can
 * obtain their roots, class loaders, EJB reloader and watcher, and shut them down together with
 * any registered children.
 */
package org.zeroturnaround.jrebel.websphere.common;

import java.net.URL;
import java.util.List;

import org.zeroturnaround.jrebel.websphere.ejb.EJBReloader;
import org.zeroturnaround.jrebel.websphere.util.WasChangeWatcher;

public interface RebelApplication { 
	String getName(); 
	List<URL> getModuleRoots() throws Exception;
	List<ClassLoader> getCurrentClassLoaders();
	boolean isReloadable();
	EJBReloader getReloader();
	WasChangeWatcher getChangeWatcher();
	void jrShutDown();
	void jrAddChild(RebelApplication app);
}
