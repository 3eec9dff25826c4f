/*
 * Patches getPageDefinitionExternal so a page found in a rebel.xml-mapped directory for the widget
 * jar is read from disk instead of from the jar. The getJarFile call records the jar path in a new
 * local. The getEntry call asks RebelPageDefinition for the file and skips the jar lookup when it
 * is found. getInputStream and getSize then read that file, and addPageDefinitionToCache is
 * skipped so a disk-served page is not cached. The replacements talk only through the two added
 * locals, so they rely on getJarFile coming before getEntry, and getEntry before the rest, within
 * one call.
 */
package org.zeroturnaround.jrebel.hybris.cbp;

import java.io.File;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hybris.HybrisPlugin;
import org.zeroturnaround.jrebel.hybris.RebelPageDefinition;

/**
 * in case of zul file changes - apply them
 */
public class CockpitUIFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(final ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.jrebel.hybris");

		CtMethod getPageDefinitionExternal = ctClass.getDeclaredMethod("getPageDefinitionExternal");
		getPageDefinitionExternal.addLocalVariable("jrPage", cp.get(RebelPageDefinition.class.getName()));
		getPageDefinitionExternal.addLocalVariable("jrJar", cp.get(File.class.getName()));
		// Both locals start null, so the jrPage checks below fall back to the original calls
		// whenever no disk file was found.
		getPageDefinitionExternal.insertBefore("jrPage = null;jrJar = null;");
		getPageDefinitionExternal.instrument(new ExprEditor() {

			@Override
			public void edit(MethodCall m) throws CannotCompileException {

				if ("getJarFile".equals(m.getMethodName())) {
					// If getJarPath cannot be compiled against the target, the warning is logged
					// and getJarFile stays unpatched, leaving jrJar null for the getEntry
					// replacement.
					try {
						m.replace(
								"$_ = $proceed($$);" +
										"jrJar = $0.getJarPath();"
								);
					}
					catch (CannotCompileException t) {
						// getJarPath may be missing on some platform versions
						LoggerFactory.getLogger(HybrisPlugin.PRODUCT_PREFIX).warn("Probably Hybris 5.6: WidgetJarLibInfo.getJarPath is missing");
					}
				}
				else
				if ("getEntry".equals(m.getMethodName())) {
					// $1 is the entry name passed to getEntry; when the file exists on disk, the
					// original jar lookup is skipped and null is produced in its place.
					m.replace(
							"jrPage = RebelPageDefinition.getRebelWidgetDefinition(jrJar, $1);" +
									"if (jrPage == null) {" +
									"  $_ = $proceed($$);" +
									"} else {" +
									"  $_ = null;" +
									"}"
							);
				}
				else
				if ("getInputStream".equals(m.getMethodName())) {
					// Serves content from the disk file whenever getEntry found one, otherwise
					// from the original source.
					m.replace(
							"if (jrPage == null) {" +
									"  $_ = $proceed($$);" +
									"} else {" +
									"  $_ = jrPage.getInputStream();" +
									"}"
							);
				}
				else if ("getSize".equals(m.getMethodName())) {
					// Size comes from the same disk file, so it matches the stream returned above.
					m.replace(
							"if (jrPage == null) {" +
									"  $_ = $proceed($$);" +
									"} else {" +
									"  $_ = jrPage.getSize();" +
									"}"
							);
				}
				else
				if ("addPageDefinitionToCache".equals(m.getMethodName())) {
					// A page read from disk is not put in the cache; jar pages are cached as
					// before.
					m.replace(
							"if (jrPage == null) {" +
									"  $_ = $proceed($$);" +
									"}"
							);
				}
			}
		});
	}

}
