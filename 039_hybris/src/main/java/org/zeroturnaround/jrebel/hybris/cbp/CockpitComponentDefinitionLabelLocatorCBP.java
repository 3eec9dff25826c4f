/*
 * Rewrites a label locator so that label files served from replaced resources on disk become
 * monitored. loadDefinitionLabels is patched to remember the class loader and normalized resource
 * name it uses and, just before each loadLabels call, to add a MonitoredResource to a new
 * per-instance list when that resource is replaced and is a file URL. locate is patched so the
 * ReaderInputStream it builds is wrapped in an InputStreamDecorator carrying that list, after
 * which the list is cleared. The list is the state the two patched methods share: collected
 * resources reach a stream only when locate next builds one.
 */
package org.zeroturnaround.jrebel.hybris.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.InputStreamDecorator;

/**
 * in case of labels.xml file changes - apply them
 */
public class CockpitComponentDefinitionLabelLocatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(final ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the injected source strings use short names such as List, ArrayList,
		// IntegrationFactory, ResourceUtil and MonitoredResource.
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.support");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
		cp.importPackage("java.util");

		// Filled by the patched loadDefinitionLabels and drained by the patched locate.
		ctClass.addField(CtField.make("private List __jrMonitoredResources = new ArrayList();", ctClass));

		patchLocate(ctClass);
		patchLoadDefinitionLabels(cp, ctClass);
	}

	/**
	 * wraps the located label stream so that the collected label resources are monitored
	 * @param ctClass
	 */
	private void patchLocate(CtClass ctClass) throws CannotCompileException, NotFoundException {

		// Throws NotFoundException when the class lacks locate, which aborts processing of this
		// class.
		CtMethod locate = ctClass.getDeclaredMethod("locate");
		locate.instrument(new ExprEditor() {

			@Override
			public void edit(NewExpr e) throws CannotCompileException {
				// Only ReaderInputStream constructions are touched; the original stream is always
				// built first and is wrapped only when resources were collected. Clearing
				// afterwards keeps those resources from being attached to a later stream as well.
				if ("org.apache.commons.io.input.ReaderInputStream".equals(e.getClassName())) {
					e.replace(
							"$_ = $proceed($$);" +
							"if (!__jrMonitoredResources.isEmpty()) {" +
							"  $_ = new " + InputStreamDecorator.class.getName() + "($_, __jrMonitoredResources);" +
							"  __jrMonitoredResources.clear();" +
								"}"
							);
				
				}
			}
		});
	}

	/**
	 * collects replaced label resources from the file system for monitoring
	 * @param cp
	 * @param ctClass
	 * @throws NotFoundException
	 * @throws CannotCompileException
	 */
	private void patchLoadDefinitionLabels(final ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {

		CtMethod loadDefinitionLabels = ctClass.getDeclaredMethod("loadDefinitionLabels");
		// Locals added to the method carry values from earlier calls to the later loadLabels
		// replacement within one invocation.
		loadDefinitionLabels.addLocalVariable("jrUsedCL", cp.get("java.lang.ClassLoader"));
		loadDefinitionLabels.addLocalVariable("jrResourceNameNormalized", cp.get("java.lang.String"));

		// Setting both to null at method entry makes the null checks in the loadLabels replacement
		// valid even when getClassLoader or normalize was never reached.
		loadDefinitionLabels.insertBefore("jrUsedCL = null;");
		loadDefinitionLabels.insertBefore("jrResourceNameNormalized = null;");
		loadDefinitionLabels.instrument(new ExprEditor() {

			@Override
			public void edit(MethodCall m)
					throws CannotCompileException {
				// Matched by name only, so every getClassLoader call in the method is captured,
				// and the last one before loadLabels is the one used.
				if ("getClassLoader".equals(m.getMethodName())) {
					m.replace(
							"$_ = $proceed($$);" +
									"jrUsedCL = $_;"
							);
				}
				else
				if ("normalize".equals(m.getMethodName())) {
					m.replace(
							"$_ = $proceed($$);" +
									"jrResourceNameNormalized = $_;"
							);
				}
				else
				if ("loadLabels".equals(m.getMethodName())) {
					// Runs before the original loadLabels, which still executes in every case;
					// only resources that IntegrationFactory reports as replaced and whose URL is
					// a file URL are monitored.
					m.replace(
							"if (jrUsedCL != null && jrResourceNameNormalized != null && IntegrationFactory.getInstance().isResourceReplaced(jrUsedCL, jrResourceNameNormalized)) {" +
							"  Resource resource = ResourceUtil.asResource(jrUsedCL.getResource(jrResourceNameNormalized));" +
							"  if (resource != null && ResourceUtils.isFileURL(resource.toURL())) {" +
							"    __jrMonitoredResources.add(new MonitoredResource(resource));" +
							"  }" +
							"}" +
							"$_ = $proceed($$);"
							);
				}
			}
		});

	}

}
