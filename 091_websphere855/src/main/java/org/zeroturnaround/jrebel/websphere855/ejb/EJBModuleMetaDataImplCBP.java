/*
 * Changes the EJB module metadata class so its per-module type maps survive the free-resources
 * step, tracks bean wrapper names, and trims null entries from getComponentMetaDatas. It is
 * skipped when no EJB orchestrator is found. freeResourcesAfterAllBeansInitialized is edited
 * twice: first to stop it resetting the four maps and calling remove, then to keep freeResources
 * unchanged when the module class loader has rebel URLs. The wrapper set is static, so every
 * instance shares it, and jrOnUndeploy clears it for all of them.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere855.WebsphereUtil;

/**
 * Keeps EJB module metadata after initialization and tracks registered bean wrappers.
 */
public class EJBModuleMetaDataImplCBP extends JavassistClassBytecodeProcessor {

	private static final Logger log = LoggerFactory.getLogger("WebSphere855-EJB");
	
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
			log.log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
			return;
		}
		
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		// Static, so one set of bean names serves every module metadata object; membership uses
		// the equals and hashCode of the names passed in.
		ctClass.addField(CtField.make(
				"private static Set __registeredWrapperSet = new HashSet();", 
				ctClass));
		
		CtMethod freeResources = ctClass.getDeclaredMethod("freeResourcesAfterAllBeansInitialized");
		// Writes to the four type maps become empty statements and every call named remove yields
		// null without running, so map contents stay after all beans initialize.
		freeResources.instrument(new ExprEditor() {
			public void edit(FieldAccess f) throws CannotCompileException {
				if (f.isWriter()) { // writing only
					if ("ivInterceptorMap".equals(f.getFieldName())
							|| "ivSessionTypeMap".equals(f.getFieldName())
							|| "ivEntityTypeMap".equals(f.getFieldName())
							|| "ivMessageDrivenTypeMap".equals(f.getFieldName())) {
						f.replace("");
					}
				}
			}

			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals("remove")) {
					m.replace("$_ = null;");
				}
			}
		});
		
		// The interface class is looked up once and cached in jrEJBModuleMetaDataClass; only its
		// name is passed to the ClassPool.
		ctClass.addInterface(cp.getCtClass((jrEJBModuleMetaDataClass != null ? jrEJBModuleMetaDataClass : (jrEJBModuleMetaDataClass = classForName("org.zeroturnaround.jrebel.websphere855.ejb.JrEJBModuleMetaData"))).getName()));

		// The first call with a name records it and returns false; later calls with the same name
		// return true until jrOnUndeploy runs. For example, "A" then "A" gives false, then true.
		String jrOnWrapperCreatedIsDuplicate = "public boolean jrOnWrapperCreatedIsDuplicate(Object beanName) {" +
				"  if (__registeredWrapperSet.contains(beanName)) {" +
				"    return true;" +
				"  } else {" +
				"    __registeredWrapperSet.add(beanName);" +
				"    return false;" + 
				"  }" + 
				"}";
		ctClass.addMethod(CtNewMethod.make(jrOnWrapperCreatedIsDuplicate, ctClass));
		
		// Its body is empty, so calling it changes nothing.
		String jrIncrementEJBCount = "public void jrIncrementEJBCount() {" +
				"}";
		ctClass.addMethod(CtNewMethod.make(jrIncrementEJBCount, ctClass));
		
		String jrOnUndeploy = "public void jrOnUndeploy() {" +
				"  __registeredWrapperSet.clear();" +
				"}";
		ctClass.addMethod(CtNewMethod.make(jrOnUndeploy, ctClass));

		// keep resources when the module class loader has JRebel URLs
		CtMethod freeResources2 = ctClass.getDeclaredMethod("freeResourcesAfterAllBeansInitialized");
		freeResources2.instrument(new ExprEditor() {
			public void edit(FieldAccess f) throws CannotCompileException {
				// For a field write, the value left in $_ is discarded, so $_ = false skips the
				// write and freeResources keeps its old value. Only a null result from
				// getRebelURLs lets $proceed perform the original write.
				if ("freeResources".equals(f.getFieldName()) && f.isWriter()) {
					// if our urls are there, don't free resources
					f.replace(
							"ClassLoader modCl = (ClassLoader) ivMDO.getEntry(com.ibm.ws.metadata.MDOFields.CLASSLOADER);"
							+ "java.net.URL[] urls = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().getRebelURLs(modCl);"
							+ "if (urls == null)"
							+ "   $_ = $proceed($$);"
							+ "else "
							+ "  $_ = false;");
				}
			}
		});

		// cut the returned array at its first null entry
		CtMethod getComponentMetaDatas = ctClass.getDeclaredMethod("getComponentMetaDatas");
		// Runs on normal return with $_ as the returned array and keeps only the entries before
		// the first null. For example, [a, b, null, c] gives length 2 and returns [a, b]; an array
		// with no null is copied whole.
		getComponentMetaDatas.insertAfter(""
		+ "int length = 0;"
		+ "for (; length < $_.length; length++)"
		+ "  if ($_[length] == null)"
		+ "    break;"
		+ ""
		+ "com.ibm.ws.runtime.metadata.ComponentMetaData[] r = new com.ibm.ws.runtime.metadata.ComponentMetaData[length];"
		+ "System.arraycopy($_, 0, r, 0, length);"
		+ "$_ = r;"
		);
		
	}

	/**
	 * Caches the interface class for later runs of process in this loader.
	 */
	static Class jrEJBModuleMetaDataClass;
	
	/**
	 * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError that keeps the original as
	 * its cause.
	 */
	static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
