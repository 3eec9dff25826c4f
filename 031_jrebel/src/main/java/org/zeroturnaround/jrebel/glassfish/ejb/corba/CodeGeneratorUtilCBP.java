/*
 * Prepends source to the target class's makeClass method so that, while the "corba" monitor is
 * active, the class is defined as reloadable, checked for reload and returned in place of the
 * original body; otherwise the original body runs.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CodeGeneratorUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public static final String MONITOR_ID = "corba";

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the inserted source use the short names MonitorUtil,
		// IntegrationFactory and ReloaderFactory.
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		// $1 to $4 are makeClass's parameters; the fourth goes first to defineReloadableClass, and
		// a LinkageError is rethrown wrapped in a RuntimeException.
		ctClass
				.getDeclaredMethod("makeClass")
				.insertBefore(
						"{" + "  if (MonitorUtil.isActive(\"" + MONITOR_ID + "\")) {"
								+ "    try {"
								+ "      Class clazz = IntegrationFactory.getInstance().defineReloadableClass($4, $1, $2, $3, false);"
								+ "      ReloaderFactory.getInstance().checkAndReload(clazz);"
								+ "      return clazz;" + "    }" + "    catch (LinkageError e) {"
								+ "      throw new RuntimeException(e);" + "    }" + "  }" + "}");
	}
}
