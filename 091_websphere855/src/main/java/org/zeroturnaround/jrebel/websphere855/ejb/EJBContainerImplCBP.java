/*
 * Rewrites the EJB container class as it loads so a bean's reference context can be rebuilt after
 * a change, and, when Websphere855Plugin.Feature_AddEjb is set, so new beans found in changed
 * class files can be added to a running module. process returns at once when no EJB orchestrator
 * is found. Otherwise it adds a backup field to BeanMetaData, a logger, a static __instance that
 * each super-calling constructor sets, and the generated methods. jrReconfigureEJB can scan for
 * new beans, then saves and clears the bean's reference context and reruns finishBMDInit on it.
 * The static entry points reach the container only through __instance, so a container must have
 * been constructed first.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere855.Websphere855Plugin;
import org.zeroturnaround.jrebel.websphere855.WebsphereUtil;

/**
 * Plug in changes to the com.ibm.ws.runtime.component.EJBContainerImpl class.
 */
public class EJBContainerImplCBP extends JavassistClassBytecodeProcessor {

	/**
	 * Used only for the skip message below; the rewritten class gets its own jrLogger field.
	 */
	private static final Logger log = LoggerFactory.getLogger("WebSphere855-EJB");
	
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
			log.log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
			return;
		}
		
		// These imports let the source strings compiled below use short names such as URL, List,
		// ReferenceContext, Logger, MiscUtil and RebelSource, so they must be registered before
		// any CtField.make or CtNewMethod.make call.
		cp.importPackage("java.net");
		cp.importPackage("java.util"); // HashMap
		cp.importPackage("com.ibm.ws.runtime.deploy");
		cp.importPackage("com.ibm.wsspi.injectionengine");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		
		CtClass bmdClass = cp.get("com.ibm.ejs.container.BeanMetaData");
		
		// jrReconfigureEJB stores the reference context it is about to clear in this field, so it
		// must exist before that method is compiled.
		bmdClass.addField(CtField.make(
				"public ReferenceContext _jrOldReferenceContext;", 
				bmdClass));

		ctClass.addField(CtField.make(
				"private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere855-EJB\");", 
				ctClass));
		
		// The scan-time map, the add-EJB methods and the jrScanForNewEJBs call inside
		// jrReconfigureEJB are all gated by this same flag, so the generated code never names a
		// member that was not added.
		if (Websphere855Plugin.Feature_AddEjb) {
			ctClass.addField(CtField.make(
					"public java.util.HashMap jrModuleScanTimes = new java.util.HashMap();", 
					ctClass));
		}
		
		// Holds the most recently constructed container; the static methods added in processAddEjb
		// use it without a null check.
		ctClass.addField(CtField.make(
				"public static com.ibm.ws.runtime.component.EJBContainerImpl __instance = null;", 
				ctClass));
		
		for (CtConstructor constr : ctClass.getConstructors()) {
			// callsSuper is true for constructors that call super rather than this(...), so each
			// object records itself once, after its own fields are set; $0 is the new object.
			if (constr.callsSuper()) {
				constr.insertAfter("__instance = $0;");
			}
		}
		
		if (Websphere855Plugin.Feature_AddEjb) {
			processAddEjb(cp, cl, ctClass);
		}

		// Added whether or not the add-EJB feature is on, because reconfiguring existing beans
		// does not depend on it.
		processReconfigureEjb(cp, cl, ctClass);
	}

	private void processReconfigureEjb(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Returns early when the container is not STARTED, when WAS module metadata reports its
		// deployed module not STARTED, or when ivModuleVersion is below 30 (21 returns, 30 goes
		// on). It then nulls ivReferenceContext so the rerun of finishBMDInit, found as a declared
		// method of AbstractEJBRuntime and opened with setAccessible, builds a fresh one; the two
		// log lines show the identity of the context after the rerun.
		String sourceCode = "public void jrReconfigureEJB(com.ibm.ejs.container.BeanMetaData bmd) {" + 
			"  if (!\"STARTED\".equals(getState())) return;" + // our container service is not in running state, no point trying to reconfig stuff
			
			// if MMD is WASEJBModuleMetaDataImpl, then can additionally check moduleMetadata state 
			// if container deferred initialization has been completed
			"  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();" +
			"if (mmd instanceof com.ibm.ej"+"s.csi.WASEJBModuleMetaDataImpl) {" +
			"  if (!\"STARTED\".equals(((com.ibm.ejs.csi.WASEJBModuleMetaDataImpl)mmd).ivDeployedModule.getState())) return;" +
			"}" +
			
			// only reconfigure modules with ivModuleVersion >= 30
			"  if (mmd.ivModuleVersion < 30) {" +
			"    return;" + 
			"  }" + 

			"  com.ibm.ws.metadata.ejb.ModuleInitData mid = mmd.ivInitData;" +
			
			(Websphere855Plugin.Feature_AddEjb ? 
			"  this.jrScanForNewEJBs(mid);"
			: "") +
			// keep the old reference context and clear it
			"  bmd._jrOldReferenceContext = bmd.ivReferenceContext;" +
			"  bmd.ivReferenceContext = null;" +
			"  if (jrLogger.isEnabled())" +
			"    jrLogger.log(\"Reconfigure: Removing reference context from \" + MiscUtil.identityToString(bmd)); " +
			
			// rerun finishBMDInit through reflection
			"  java.lang.reflect.Method method = com.ibm.ws.ejbcontainer.runtime.AbstractEJBRuntime.class.getDeclaredMethod(\"finishBMDInit\", new Class[] {com.ibm.ejs.container.BeanMetaData.class});" +
			"  method.setAccessible(true);" +
			"  method.invoke(this.ivEJBRuntime, new Object[] {bmd});" +
			"  if (jrLogger.isEnabled())" +
			"    jrLogger.log(\"Reconfigure: Reference context restored for \" + MiscUtil.identityToString(bmd) + \" ? \" + MiscUtil.identityToString(bmd.ivReferenceContext)); " +

			"}";
		// Compiling against ctClass makes getState(), ivEJBRuntime and jrLogger resolve to members
		// of the container class.
		ctClass.addMethod(CtNewMethod.make(sourceCode, ctClass));
	}

	/**
	 * Caches the runtime interface class after its first lookup, so later calls to processAddEjb
	 * skip Class.forName.
	 */
	static Class jrEjbRuntimeClass;
	
	private void processAddEjb(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception 
	{
		// Only the class name is kept; it is spliced into the source so the generated code casts
		// to that interface directly.
		String jrejbInterfaceName = (jrEjbRuntimeClass != null ? jrEjbRuntimeClass : (jrEjbRuntimeClass = classForName("org.zeroturnaround.jrebel.websphere855.ejb.JrEjbRuntime"))).getName();

		// Hands the class stream, the module init data and containerObj to the runtime when it
		// implements the interface; otherwise logs the runtime's actual class and returns false.
		String jrAddEJB = "public boolean jrAddEJB(java.io.InputStream is, Object midObj) {" +        
				"  if (this.ivEJBRuntime instanceof " + jrejbInterfaceName + ") {" +
				"    return ((" + jrejbInterfaceName + ") this.ivEJBRuntime).jrAddEJB(is, midObj, this.containerObj);" +
				"  } else {" +
				"    jrLogger.log(\"EJB runtime is not instance of " + jrejbInterfaceName + ": \" + this.ivEJBRuntime.getClass().getName());" +
				"  }" +
				"  return false;" + 
				"}";
		ctClass.addMethod(CtNewMethod.make(jrAddEJB, ctClass));

		// Builds a URL list from the module archive's runtime class path, keeping the rebel
		// class-path sources of each entry and skipping any file whose URL is malformed. Any other
		// exception falls back to the rebel URLs of the module class loader. Class files modified
		// since the module's last scan time, 0 on the first scan so every file counts, go to
		// jrAddEJB. The results are ORed, so one success gives true, and the current time is then
		// stored under the module's J2EEName. A null init data logs an error and returns false.
		String jrlookIfEJBs = "public boolean jrScanForNewEJBs(Object midObj) {" + 			
		"  com.ibm.ws.metadata.ejb.WASModuleInitData mdo = (com.ibm.ws.metadata.ejb.WASModuleInitData) midObj;" +
		"  if (mdo == null) {" +
		"    jrLogger.log(\"ModuleInitData was null, can't scan EJBs without MID\");" +
		"    jrLogger.error(new RuntimeException(\"can't scan EJBs without MID\"));" +
		"    return false;" + 
		"  }" +
		"  boolean result = false;" +
		"  com.ibm.websphere.csi.J2EEName modName = mdo.ivJ2EEName;" +
		"  URL[] urls = null;" +
		"  try {" +
		"    org.eclipse.jst.j2ee.commonarchivecore.internal.impl.ArchiveImpl archive = (org.eclipse.jst.j2ee.commonarchivecore.internal.impl.ArchiveImpl) mdo.ivModuleFile;" +
		"    jrLogger.log(\"Source archive is \"+archive);" +
		"    List urlsList = new ArrayList();" +
		"    String[] classpath = archive.getRuntimeClassPath();" +
		"    for (int a = 0; a < classpath.length; a++) {" +
		"      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new java.io.File(classpath[a]));" +
		"      if (sources != null) {" +
		"        for (int i = 0; i < sources.length; i++) {" +
		"          try {" +
		"            urlsList.add(sources[i].getFile().toURI().toURL());" +
		"          } catch (MalformedURLException e) {" +
		"            jrLogger.log(\"Error getting URL from: \" + sources[i].getFile());" +
		"          }" +
		"        }" +
		"      }" +
		"    }" +
		"    urls = (URL[]) urlsList.toArray(new URL[urlsList.size()]);" +
		"  } catch (Exception e) {" +
		"    jrLogger.log(\"Some problem with getting the module source, reverting to old, error: \" + e.getMessage());" +
		"    jrLogger.error(e);" +
		// old style
		"    ClassLoader modCl = mdo.ivClassLoader;" +
		"    urls = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().getRebelURLs(modCl);" +
		"  }" +
		"  if (urls != null && urls.length > 0) {" +
		"    jrLogger.log(\"Scanning for new EJBs in module: \" + modName);" +
		"    org.zeroturnaround.jrebel.websphere855.util.AScannerDarkly scanner = new org.zeroturnaround.jrebel.websphere855.util.AScannerDarkly();" +
		
		"    Long lastScanTime = (Long) jrModuleScanTimes.get(modName);" +
		"    if (lastScanTime == null) {" +
		"      lastScanTime = new Long(0L);" +
		"    }" +
		"    java.util.Iterator i = scanner.getChangedFiles(urls, new org.zeroturnaround.jrebel.websphere855.util.ModifiedClassFileScanner(lastScanTime.longValue()));" +
		
		"    while (i.hasNext()) {" +
		"      org.zeroturnaround.jrebel.websphere855.util.AScannerDarkly.ResourceEntry res = (org.zeroturnaround.jrebel.websphere855.util.AScannerDarkly.ResourceEntry) i.next();" +
		"      java.io.InputStream is = null;" +
		"      try {" +
		"        is = res.getInputStream();" +
		"        result |= jrAddEJB(is, mdo);" +
		"      } catch (Exception e) {" +
		"        jrLogger.error(e);" +
		"        if (is!=null) try { is.close(); } catch(Exception e1) {}" +
		"      }" +
		"    }" +
		"    jrModuleScanTimes.put(modName, new Long(System.currentTimeMillis()));" +
		"    scanner.closeAll();" +
		"  }" +
		"  return result;" +
		"}";

		ctClass.addMethod(CtNewMethod.make(jrlookIfEJBs, ctClass));
		
		// Static entry point that runs the scan on __instance, returning false while that
		// container is not STARTED.
		String jrScanForNewEJBsOnInstance = "public static boolean jrScanForNewEJBsOnInstance(Object midObj) {" +
		"  if (!\"STARTED\".equals(__instance.getState()))" +
		"    return false;" +
		"  return __instance.jrScanForNewEJBs(midObj);" + 
		"}";
		ctClass.addMethod(CtNewMethod.make(jrScanForNewEJBsOnInstance, ctClass));
		
		// Takes Object so callers need not refer to BeanMetaData. It applies the same module-state
		// and version-30 checks as jrReconfigureEJB, returns false for null, and otherwise scans
		// the module's ivInitData.
		String jrScanSpecialForNewEJBsOnInstance = "public static boolean jrScanSpecialForNewEJBsOnInstance(Object bmd) {" +
		"  if (bmd == null) return false;" +
		"  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) ((com.ibm.ejs.container.BeanMetaData)bmd).getModuleMetaData();" +
		"  if (mmd instanceof com.ibm.ej"+"s.csi.WASEJBModuleMetaDataImpl) {" +
		"    if (!\"STARTED\".equals(((com.ibm.ejs.csi.WASEJBModuleMetaDataImpl)mmd).ivDeployedModule.getState())) return false;" +
		"  }" +
		
		// only scan modules with ivModuleVersion >= 30
		"  if (mmd.ivModuleVersion < 30) {" +
		"    return false;" + 
		"  }" + 
		"  return jrScanForNewEJBsOnInstance(mmd.ivInitData);" + 
		"}";
		ctClass.addMethod(CtNewMethod.make(jrScanSpecialForNewEJBsOnInstance, ctClass));
	}

    /**
     * Class.forName resolves through this class's own loader; a missing class is rethrown as an
     * unchecked NoClassDefFoundError carrying the original as its cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
