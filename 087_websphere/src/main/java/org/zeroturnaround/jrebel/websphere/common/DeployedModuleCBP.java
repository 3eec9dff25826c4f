/*
 * Patches only classes that declare initializeJavaEEWar and leaves any other class unchanged. The
 * shared patching is delegated to RebelApplicationCBP.patchRebelApplicationCommon. Module roots
 * are then built from a container object captured when initialisation starts, so getModuleRoots
 * depends on initializeJavaEEWar having begun. While initialisation runs, the instance is
 * registered in RebelStartupContext.
 */
package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeployedModuleCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		classPool.importPackage("java.util");
		classPool.importPackage("java.net");
		classPool.importPackage("org.zeroturnaround.javarebel");
		classPool.importPackage("org.zeroturnaround.jrebel.websphere.common");
		classPool.importPackage("org.zeroturnaround.jrebel.websphere.servlet.wlp");

		// A missing initializeJavaEEWar means the class is not patched at all, and the shared
		// patching below is also skipped.
		CtMethod initMethod;
		try {
			initMethod = ctClass.getDeclaredMethod("initializeJavaEEWar");
		} catch(NotFoundException e) {
			return;
		}

		RebelApplicationCBP.patchRebelApplicationCommon(classPool, ctClass);
		
		ctClass.addField(CtField.make("private Object __container;", ctClass));

		// The LinkedHashSet drops duplicate URLs and keeps the order: the container's URLs come
		// first, followed by the rebel URLs for the current RebelClassLoaderContext loader. A null
		// array adds nothing.
		ctClass.addMethod(CtMethod.make("" +
		"public List getModuleRoots() throws Exception {" +
		"  Set urls = new LinkedHashSet();" +
		"  urls.addAll(((RebelContainer) __container).getURLs());" +
		"  URL[] u = IntegrationFactory.getInstance().getRebelURLs(" + RebelClassLoaderContext.class.getName() + ".getClassLoader());" +
		"  if (u != null)" +
		"    urls.addAll(Arrays.asList(u));" +
		"  return new ArrayList(urls);" +
		"}", ctClass));

		// This type reports no class loaders of its own.
		ctClass.addMethod(CtMethod.make("" +
		"public List getCurrentClassLoaders() {" +
		"  return Collections.EMPTY_LIST;" +
		"}", ctClass));
		
		// __container is stored before the original body runs, so getModuleRoots can use it from
		// inside initialisation.
		initMethod.insertBefore("" +
		"__container = webAppContainer;" +
		"RebelStartupContext.setApplication(this);");

		// The true flag makes this cleanup act as a finally block, so the registration is cleared
		// even if initialisation throws.
		initMethod.insertAfter("" +
		"RebelStartupContext.setApplication(null);" + 
		"if (watcher != null) {" + 
		"  watcher.refreshWatchedDirectories();" +
		"}", true);
		
		// Fall back to the configured module name while webApp is not set
		ctClass.getDeclaredMethod("getName").insertBefore("" +
		"if (this.webApp == null)" +
		"  return this.webAppConfig.getModuleName();");
	}

	
}
