/*
 * Turns the target application class into a RebelApplication by adding a change watcher, an EJB
 * reloader, a list of children and a reloadable flag, together with the interface methods that
 * expose them. The constructors initialise these fields. The start and fireDeployedObjectStart
 * methods register the instance in RebelStartupContext while they run and refresh the watched
 * directories afterwards. The stop method first calls jrShutDown, which shuts down the children
 * and releases the reloader. The getModuleRoots and getCurrentClassLoaders methods derive their
 * results from the application's deployed modules.
 */
package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DeployedApplicationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		classPool.importPackage("java.util");
		classPool.importPackage("com.ibm.etools.commonarchive");
		classPool.importPackage("com.ibm.ws.runtime.deploy");
		classPool.importPackage("org.zeroturnaround.jrebel.websphere.common");
		classPool.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
		classPool.importPackage("org.zeroturnaround.jrebel.websphere.util");
		
		ctClass.addInterface(classPool.get(RebelApplication.class.getName()));
		ctClass.addField(CtField.make("private final WasChangeWatcher watcher;", ctClass));
		ctClass.addField(CtField.make("private final EJBReloader ejbReloader;", ctClass));
		ctClass.addField(CtField.make("private final List children;", ctClass));
		ctClass.addField(CtField.make("private final boolean reloadable;", ctClass));

		// Matching is by exact string equality against five fixed deployment names, so a null name
		// yields false; the constructors use this to mark these applications as not reloadable.
		ctClass.addMethod(CtMethod.make("" + 
		"public static boolean isBuiltInApp(String appDeploymentName) {" +
		"  return" +
		"    \"DefaultApplication.ear/deployments/DefaultApplication\".equals(appDeploymentName) ||" +
		"    \"ibmasyncrsp.ear/deployments/ibmasyncrsp\".equals(appDeploymentName) ||" +
		"    \"isclite.ear/deployments/isclite\".equals(appDeploymentName) ||" +
		"    \"ivtApp.ear/deployments/ivtApp\".equals(appDeploymentName) ||" +
		"    \"query.ear/deployments/query\".equals(appDeploymentName);" +
		"}", ctClass));

		CtConstructor[] constructors = ctClass.getDeclaredConstructors();
		for (int i = 0; i < constructors.length; i++) {
			// Only constructors that call super get the code, so the final fields are assigned
			// once per instance; a constructor delegating to this(...) would otherwise run the
			// initialisation twice. insertAfter places the code after the original body, so
			// isSystemApp and appDeploymentName are read once the body has run. reloadable and
			// watcher must be set before EJBReloader is built, because EJBReloader receives both.
			if (constructors[i].callsSuper()) {
				constructors[i].insertAfter("" +
				"reloadable = !isSystemApp && !isBuiltInApp(appDeploymentName);" + 
				"watcher = new WasChangeWatcher(this);" +
				"ejbReloader = new EJBReloader(this, watcher, reloadable);" + 
				"children = new ArrayList();");
			}
		}

		ctClass.addMethod(CtMethod.make("public boolean isReloadable() {  return reloadable;}", ctClass));
		ctClass.addMethod(CtMethod.make("public EJBReloader getReloader() {  return ejbReloader;}", ctClass));
		ctClass.addMethod(CtMethod.make("public WasChangeWatcher getChangeWatcher() {  return watcher;}", ctClass));

		// Each child is shut down and then removed through the iterator, leaving the list empty;
		// the null check on ejbReloader means a repeated call skips destroy.
		ctClass.addMethod(CtMethod.make("public void jrShutDown() {" +
			"  for (Iterator it = children.iterator(); it.hasNext();){" +
			"    RebelApplication ra = (RebelApplication)it.next();" +
			"    ra.jrShutDown();" +
			"    it.remove();" +
			"  }" +
			"  if (ejbReloader != null)" +
			"    ejbReloader.destroy();" +
			"  ejbReloader = null;" +
			"  watcher = null;" +
			"}", ctClass));
		
		ctClass.addMethod(CtMethod.make("public void jrAddChild(RebelApplication child) {" +
			"  children.add(child);" +
			"}", ctClass));
			
				
		// The application's own loader comes first, followed by one loader per module in
		// getModules order, so an application with two modules yields three entries.
		ctClass.addMethod(CtMethod.make("" +
		"public List getCurrentClassLoaders() {" +
 		"  List result = new ArrayList();" +
 		"  result.add(getClassLoader());" +
 		"  for (Iterator it = getModules().iterator(); it.hasNext(); ) {" +
 		"    ModuleRef moduleRef = ((DeployedModule) it.next()).getModuleRef();" +
 		"    result.add(getClassLoader(moduleRef));" +
 		"  }" +
		"  return result;" +
		"}", ctClass));
		
		// With the true flag, the cleanup and refresh run as a finally block after start.
		CtMethod start = ctClass.getDeclaredMethod("start");
		start.insertBefore("RebelStartupContext.setApplication(this);");
		start.insertAfter("RebelStartupContext.setApplication(null);" +
		"if (watcher != null) {" + 
		"  watcher.refreshWatchedDirectories();" + 
		"}", true);
			
		// Each module contributes its binaries path. A web module whose path is a directory gets
		// WEB-INF/classes appended, so a directory "/a/web.war" becomes
		// "file:/a/web.war/WEB-INF/classes". For a WAR, each library archive that is a ModuleFile
		// adds its own binaries path.
		ctClass.addMethod(CtMethod.make("" +
		"public List getModuleRoots() throws Exception {" +
		"  List result = new ArrayList();" +
		"  for (Iterator it = getModules().iterator(); it.hasNext(); ) {" +
		"    DeployedModule module = (DeployedModule) it.next();" +
		"    org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile moduleFile = module.getModuleRef().getModuleFile();" +
		"    String path = moduleFile.getBinariesPath();" +
		"    if (module.getModuleRef().isWeb() && new java.io.File(path).isDirectory())" +
		"      path = path + \"/WEB-INF/classes\";" +
		"    result.add(new java.net.URL(\"file:\" + path));" +
		"    if (moduleFile instanceof WARFile) {" +
		"      WARFile war = (WARFile)moduleFile; " +
		"      List archives = war.getLibArchives();" +
		"      if (archives != null) {" +
		"        for (Iterator it2 = archives.iterator(); it2.hasNext(); ) {" +
		"          Object ob = it2.next();" +
		"          if (ob instanceof org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile) {" +
		"            org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile mf = (org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile) ob;" +
		"            result.add(new java.net.URL(\"file:\" + mf.getBinariesPath()));" +
		"          }" +
		"        }" +
		"      }" +
		"    }" +
		"  }" +
		"  return result;" +
		"}", ctClass));
		
		// The original body is kept under a "__" prefixed name so the replacement body can
		// delegate to it with the same arguments through $$.
		CtMethod origMethod = ctClass.getDeclaredMethod("fireDeployedObjectStart");
		ctClass.addMethod(CtNewMethod.copy(origMethod, "__" + origMethod.getName(),ctClass, null));
		// When an application is already registered, as during start, the call simply delegates so
		// the outer registration is neither overwritten nor cleared early. Otherwise the method
		// registers itself, and a finally block clears the registration and refreshes the watcher.
		origMethod.setBody("" + 
		"{" +
		"  Object key = RebelStartupContext.getApplicationOrNull();" +
		"  if (key != null) {" +
		"    __" + origMethod.getName() + "($$);" +
		"  } else {" +
		"    try {" +
		"      RebelStartupContext.setApplication(this);" +
		"      __" + origMethod.getName() + "($$);" +
		"    } finally {" +
		"      RebelStartupContext.setApplication(null);" + 
		"      if (watcher != null) {" +
		"        watcher.refreshWatchedDirectories();" +
		"      }" +
		"    }" +
		"  }" +
		"}");

		// jrShutDown runs before the original stop body, while the children and reloader still
		// exist.
		CtMethod stop = ctClass.getDeclaredMethod("stop");
		stop.insertBefore("jrShutDown();");
	}
}
