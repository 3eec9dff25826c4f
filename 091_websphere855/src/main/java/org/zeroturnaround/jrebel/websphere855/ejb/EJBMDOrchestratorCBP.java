/*
 * Extends the EJB metadata orchestrator so a bean's method metadata, interceptors and injection
 * targets can be computed again after first deployment. process adds a logger and ensures a
 * getInjectionTargets(BeanMetaData, Class) method exists. It adds jrReProcessMethodMetadata, which
 * repeats the method-metadata steps from data still held on the BeanMetaData. It also edits
 * finishBMDInitWithReferenceContext so it no longer clears wccm and ivInitData or drops temporary
 * method data and interceptor bindings. The new method depends on that edit, because it reads
 * bmd.wccm and bmd.ivInitData, which the unedited method would discard.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EJBMDOrchestratorCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		// Registered before the source strings below are compiled, so names like List, Method,
		// InjectionTarget, DeploymentUtil and MiscUtil resolve.
		cp.importPackage("java.util");
		cp.importPackage("java.lang.reflect");
		cp.importPackage("com.ibm.ejs.container");
		cp.importPackage("com.ibm.ejs.container.interceptors");
		cp.importPackage("com.ibm.wsspi.injectionengine");
		cp.importPackage("com.ibm.ws.metadata");
		cp.importPackage("com.ibm.ws.metadata.ejb");
		cp.importPackage("com.ibm.ejs.container.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		ctClass.addField(CtField.make(
				"private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere855-EJB\");", 
				ctClass));

		// The lookup by exact parameter types throws NotFoundException when no such overload is
		// declared. The replacement reads targets from bmd.ivReferenceContext, which
		// jrReProcessMethodMetadata checks for null before its first call.
		try {
			ctClass.getDeclaredMethod("getInjectionTargets", cp.get(new String[] { 
					"com.ibm.ejs.container.BeanMetaData",
					"java.lang.Class"
			}));
		} catch (NotFoundException nfe) {
			// getInjectionTargets(BeanMetaData, Class) is missing:
			// add one that delegates to the reference context
			ctClass.addMethod(CtNewMethod.make(
			"private InjectionTarget[] getInjectionTargets(BeanMetaData bmd, Class beanClass) {" +
			"  return bmd.ivReferenceContext.getInjectionTargets(beanClass);" + 
			"}", ctClass));
		}

		// Throws IllegalStateException when wccm is null. Transaction, permission and exclude
		// lists stay null unless an assembly descriptor exists. Activity session attributes are
		// fetched only for beans not using bean-managed AS. Web service methods become all methods
		// of the bean class when the bean has an endpoint and either no endpoint interface or init
		// data flagging one. After processMethodMetadata, interceptor and injection setup is
		// skipped if the reference context is null. For bean type 4 in a module not yet
		// EJB-deployed, the init-method map is rebuilt, and remove methods are flagged when
		// ivModuleVersion is 30 or more. Interceptor injection targets are stored index-aligned
		// with ivInterceptorClasses; two classes give two rows, and a null or empty class array
		// leaves ivInterceptorInjectionTargets untouched.
		String processMetaData = "public void jrReProcessMethodMetadata(com.ibm.ejs.container.BeanMetaData bmd) { " + 
		"	List transactionList = null; " + 
		"	List securityList = null; " +  
		"	org.eclipse.jst.j2ee.ejb.ExcludeList excludeList = null; " + 
		"	List activitySessionList = null; " + 
		" if (bmd.wccm == null) { throw new IllegalStateException(\"bmd.wccm is null\"); }" + 
		" org.eclipse.jst.j2ee.ejb.EJBJar ejbjar = bmd.wccm.ejbjar;" + 
		"	if (ejbjar != null) { " + 
		"      org.eclipse.jst.j2ee.ejb.AssemblyDescriptor assemblyDescriptor = ejbjar.getAssemblyDescriptor(); " + 
		"      if (assemblyDescriptor != null) { " + 
		"         transactionList = assemblyDescriptor.getMethodTransactions(); " + 
		"         securityList = assemblyDescriptor.getMethodPermissions(); " + 
		"         excludeList = assemblyDescriptor.getExcludeList(); " + 
		"   } " + 
		"   }" + 
		
		"   if (jrLogger.isInfoEnabled()) {" +
		"     jrLogger.info(\"transactionList: \" + transactionList);" +
		"     jrLogger.info(\"securityList: \" + securityList);" +
		"     jrLogger.info(\"excludeList: \" + excludeList);" +
		"   }" +

		"   if (!(bmd.usesBeanManagedAS)) { " + 
		"      activitySessionList = bmd.container.getContainerExtensionFactory().getActivitySessionAttributes(bmd); " + 
		"   }" + 
		"   if (jrLogger.isEnabled()) { " +
		"      jrLogger.log(\"activitySessionList: \" + activitySessionList);" + 
		"   }" +
		"   Method[] localBeanMethods = DeploymentUtil.getMethods(bmd.localInterfaceClass, bmd.ivBusinessLocalInterfaceClasses);" + 
		"   Method[] remoteBeanMethods = DeploymentUtil.getMethods(bmd.remoteInterfaceClass, bmd.ivBusinessRemoteInterfaceClasses);" + 
		"   Method[] webserviceMethods = DeploymentUtil.getMethods(bmd.webserviceEndpointInterfaceClass, null);" + 
		"   Method[] localHomeMethods = DeploymentUtil.getMethods(bmd.localHomeInterfaceClass, null);" + 
		"   Method[] remoteHomeMethods = DeploymentUtil.getMethods(bmd.homeInterfaceClass, null);" + 
		"   Method[] timerMethods = getTimerMethods(bmd);" + 

		"   if ((bmd.ivHasWebServiceEndpoint) && ((bmd.webserviceEndpointInterfaceClass == null) || bmd.ivInitData.ivWebServiceEndpoint)) {" + 
		"      webserviceMethods = DeploymentUtil.getMethods(bmd.enterpriseBeanClass, null);" + 
		"   }" + 
		"   Method[] allPublicMethods = bmd.enterpriseBeanClass.getMethods();" + 
		"   processMethodMetadata(bmd, new ByteCodeMetaData(bmd.enterpriseBeanClass, allPublicMethods), compressBeanTypeMap[bmd.type], " + 
		"   transactionList, securityList, excludeList, activitySessionList, localBeanMethods, remoteBeanMethods, timerMethods, webserviceMethods, localHomeMethods, remoteHomeMethods, allPublicMethods);" + 

		// without a reference context the interceptors can't be set up
		"  if (bmd.ivReferenceContext == null) { " + 
		"    if (jrLogger.isEnabled()) " +
		"      jrLogger.log(\"Skip interceptors for \" + MiscUtil.identityToString(bmd) + \" no reference context\");" +
		"    return; " + 
		"  } " + 

		"  Map methodInfoMap = createEJBMethodInfoMap(bmd, allPublicMethods);" + 
		"  if ((bmd.type == 4) && (!bmd._moduleMetaData.isEJBDeployed())) {" + 
		"    initializeSFSBInitMethodMap(bmd, allPublicMethods);" + 
		"    if (bmd.ivModuleVersion >= 30){" + 
		"      flagSFSBRemoveMethods(bmd, allPublicMethods, methodInfoMap);" + 
		"    }" + 
		"  }" + 

		// initialize interceptor metadata and bean injection targets
		" initializeInterceptorMD(bmd, methodInfoMap); " + 
		" bmd.ivBeanInjectionTargets = getInjectionTargets(bmd, bmd.enterpriseBeanClass);" + 

		// resolve injection targets for each interceptor class
		" InterceptorMetaData imd = bmd.ivInterceptorMetaData; " + 
		" if (imd != null) { " +
		"   Class[] interceptorClasses = imd.ivInterceptorClasses; " + 
		"   if (interceptorClasses != null && interceptorClasses.length > 0) { " + 
		"     InjectionTarget[][] interceptorInjectionTargets = new InjectionTarget[interceptorClasses.length][0]; " + 
		"     for (int i = 0; i < interceptorClasses.length; i++) { " + 
		"       Class oneInterceptorClass = interceptorClasses[i]; " + 
		"       InjectionTarget[] targets = getInjectionTargets(bmd, oneInterceptorClass); " + 
		"       interceptorInjectionTargets[i] = targets; " + 
		"     } " + 
		"     imd.ivInterceptorInjectionTargets = interceptorInjectionTargets; " + 
		"   } " + 
		" } " + 
		"}";

		// Compiled against ctClass so the orchestrator's own members, such as
		// processMethodMetadata, getTimerMethods and compressBeanTypeMap, are reachable from the
		// generated body.
		CtMethod processMethodMetaDataMethod = CtNewMethod.make(processMetaData, ctClass);
		ctClass.addMethod(processMethodMetaDataMethod);

		// keep the metadata that finishBMDInitWithReferenceContext would otherwise discard
		CtMethod fbr = ctClass.getDeclaredMethod("finishBMDInitWithReferenceContext");

		// The editor is called for every field access and method call in the method body.
		fbr.instrument(new ExprEditor() {

			public void edit(FieldAccess f) throws CannotCompileException {
				// Any write to a field named wccm or ivInitData becomes an empty statement, so the
				// values set at deployment stay for jrReProcessMethodMetadata.
				if (f.isWriter()) {
					if ("wccm".equals(f.getFieldName()) || "ivInitData".equals(f.getFieldName())) {
						f.replace("");
					}
				}
			}

			public void edit(MethodCall m) throws CannotCompileException {
				// The removeTemporaryMethodData call is dropped, and removeEJBInterceptorBindings
				// is not called; $_ = null stands in for its result.
				if (m.getMethodName().equals("removeTemporaryMethodData")) {
					m.replace("");
				} else if (m.getMethodName().equals("removeEJBInterceptorBindings")) {
					m.replace("$_ = null;");
				}
			}
		});
	}
	
	/**
	 * Matches by name only, so any overload counts; returns false when the class declares no
	 * method of that name.
	 */
	public boolean hasMethod(CtClass ctClass, String method) {
		try {
			ctClass.getDeclaredMethod(method);
			return true;
		} catch (NotFoundException e) {
			return false;
		}
	}
}
