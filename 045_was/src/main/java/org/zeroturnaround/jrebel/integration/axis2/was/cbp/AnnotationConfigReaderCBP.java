/*
 * Rewrites getAnnotationDataForZippedArchive with a prologue that reads annotation data straight
 * from a directory when the archive is not really zipped. The injected code reads the private
 * field file of the first locator in the second argument and asks that file's loading container
 * for its load strategy. When the strategy is a DirectoryLoadStrategyImpl, each
 * ArchiveMemberFileLocator is opened through it and passed to getAnnotationData, and the method
 * returns before its own body runs. In every other case the body runs unchanged.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationConfigReaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	/**
	 * Imports are registered before insertBefore compiles the snippet, so the snippet can use
	 * short names such as LoadStrategy, ReflectionUtil, Iterator and InputStream.
	 */
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		classPool.importPackage("com.ibm.ws.websvcs.deployment");
		classPool.importPackage("com.ibm.ws.metadata");
		classPool.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal.strategy");
		classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
		classPool.importPackage("java.util");
		classPool.importPackage("java.io");

		CtMethod getAnnotationDataForZippedArchive = ctClass.getDeclaredMethod("getAnnotationDataForZippedArchive");
		// $1 and $2 are the method's first and second parameters, and an empty $2 skips the block,
		// so get(0) never runs on an empty list. Locators of other types and names whose stream is
		// null are skipped. An IOException from close is swallowed so one stream can't stop the
		// loop.
		getAnnotationDataForZippedArchive.insertBefore("" +
			"if ($2.size() > 0) { " +
				" LoadStrategy loadStrategy = null; "+
				" Object ob = $2.get(0); "+
				" org.eclipse.jst.j2ee.commonarchivecore.internal.File file = (org.eclipse.jst.j2ee.commonarchivecore.internal.File)ReflectionUtil.getFieldValue(ob, \"file\"); "+
				" if (file != null) { "+
				"   org.eclipse.jst.j2ee.commonarchivecore.internal.Container loadingContainer = file.getLoadingContainer(); "+
				"   loadStrategy = loadingContainer.getLoadStrategy(); "+
				"   if (loadStrategy instanceof DirectoryLoadStrategyImpl) { "+
				"     Iterator it = $2.iterator(); "+
				"     while (it.hasNext()) { "+
				"       Object locator = it.next(); "+
				"       if (locator instanceof ArchiveMemberFileLocator) { "+
				"         ArchiveMemberFileLocator loc = (ArchiveMemberFileLocator)locator; "+
				"         String name = loc.getRelativeName(); "+
				"         InputStream stream = loadStrategy.getInputStream(name); "+
				"         if (stream != null) { "+
				"           try { "+
				"             this.getAnnotationData($1, name, stream); "+
				"           } finally { "+
				"             try { stream.close(); } catch (IOException e) { } "+
				"           } "+
				"         } "+
				"       } "+
				"     } " +
				"     return; "+
				"   } "+
				" }"+
			"}"
		);
	}

}
