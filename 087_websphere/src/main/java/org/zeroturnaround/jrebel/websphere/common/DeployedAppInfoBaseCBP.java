/*
 * Rewrites the target class's deployApp method and makes the class implement RebelApplication.
 * While deployApp runs, the instance is registered in RebelStartupContext. Afterwards the
 * registration is cleared and watched directories are refreshed, both for the application and for
 * each deployed module that is itself a RebelApplication.
 */
package org.zeroturnaround.jrebel.websphere.common;

import java.util.Arrays;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeployedAppInfoBaseCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		classPool.importPackage("java.util");
		classPool.importPackage("org.zeroturnaround.jrebel.websphere.common");
		classPool.importPackage("com.ibm.ws.app.manager.module.internal.DeployedModuleInfoImpl");
		classPool.importPackage(RebelApplication.class.getName());

		// A class may not list the same interface twice, so the interface is added only when it is
		// missing.
		if (!Arrays.asList(ctClass.getInterfaces()).contains(classPool.get(RebelApplication.class.getName()))) {
			ctClass.addInterface(classPool.get(RebelApplication.class.getName()));
		}

		CtMethod start = ctClass.getDeclaredMethod("deployApp");
		start.insertBefore("RebelStartupContext.setApplication(this);");
		// The true flag runs this code as a finally block, so the context is cleared even when
		// deployApp throws; only modules whose jrGetModuleInfo result is a RebelApplication with a
		// non-null watcher get refreshed.
		start.insertAfter("RebelStartupContext.setApplication(null);" +
		"if (getChangeWatcher() != null) {" +
		"  getChangeWatcher().refreshWatchedDirectories();" +
		"}" +
		"for (Iterator it = modulesDeployed.iterator(); it.hasNext();) {" +
		"  Object moduleInfo = ((JrDeployedModuleInfoImpl) it.next()).jrGetModuleInfo();" +
		"  if (!(moduleInfo instanceof RebelApplication)) {" +
		"    continue;" +
		"  }" +
		"  RebelApplication rebelModule = (RebelApplication) moduleInfo;" +
		"  if (rebelModule.getChangeWatcher() != null) {" +
		"    rebelModule.getChangeWatcher().refreshWatchedDirectories();" +
		"  }" +
		"}", true
		);

	}

}
