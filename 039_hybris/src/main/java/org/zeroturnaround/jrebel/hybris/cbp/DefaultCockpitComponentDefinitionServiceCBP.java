/*
 * Adds a HybrisWidgetReloader to the definition service. Each widget's definition file is
 * registered when a factory creates its definition, and after assureDefinitionsLoaded returns, the
 * definitions whose files changed are created again and put back into componentDefinitions and
 * definitionsToInfos. Two layouts are handled. Without loadDefinitionForComponentInfo,
 * registration hooks the create calls in reloadDefinitions, and getFactoryForInfo yields a factory
 * directly. With it, that method is hooked instead, and getFactoryForInfo yields an Optional.
 */
package org.zeroturnaround.jrebel.hybris.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * in case of widget definition file changes - apply them
 */
public class DefaultCockpitComponentDefinitionServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(final ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {

		cp.importPackage("java.util");
		cp.importPackage("com.hybris.cockpitng.core");
		cp.importPackage("com.hybris.cockpitng.core.impl");
		cp.importPackage("org.zeroturnaround.jrebel.hybris");

		// new fields
		ctClass.addField(CtField.make("private final HybrisWidgetReloader jrReloader = new HybrisWidgetReloader();", ctClass));

		// registration of file monitors
		CtMethod loadDefinitionForComponentInfo = JavassistUtil.getDeclaredMethod(ctClass, "loadDefinitionForComponentInfo");

		if (loadDefinitionForComponentInfo == null) {
			ctClass.getDeclaredMethod("reloadDefinitions").instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					// Matches every call named create; registration happens only when the target
					// is an AbstractComponentDefinitionFactory, since the directory comes from
					// that type. The info argument is stored as the reloader's info, so
					// getDirtyWidgets hands it back for re-creation.
					if (m.getMethodName().equals("create")) {
						m.replace(
								"$_ = $proceed($$);" +
								"if ($0 instanceof AbstractComponentDefinitionFactory) {" +
								"  jrReloader.registerWidget($1.getClassLoader(), ((AbstractComponentDefinitionFactory)$0).getDirectoryURI(), $1.getRootPath(), $1);" +
								"}"
								);
					}
				}
			});
			// registration to update
			ctClass.getDeclaredMethod("assureDefinitionsLoaded").insertAfter(
					"for (Iterator it = jrReloader.getDirtyWidgets().iterator(); it.hasNext();) {" +
							"  CockpitComponentInfo info = (CockpitComponentInfo)it.next();" +
							"  CockpitComponentDefinitionFactory factory = getFactoryForInfo(info);" +
							"  if (factory != null) {" +
							"    AbstractCockpitComponentDefinition definition = factory.create(info);" +
							"    this.componentDefinitions.put(definition.getCode(), definition);" +
							"    this.definitionsToInfos.put(definition, info);" +
							"  }" +
							"}"
					);
		}
		else {
			// Same registration as above, hooked into the per-info loading method.
			loadDefinitionForComponentInfo.instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					if (m.getMethodName().equals("create")) {
						m.replace(
								"$_ = $proceed($$);" +
								"if ($0 instanceof AbstractComponentDefinitionFactory) {" +
								"  jrReloader.registerWidget($1.getClassLoader(), ((AbstractComponentDefinitionFactory)$0).getDirectoryURI(), $1.getRootPath(), $1);" +
								"}"
								);
					}
				}
			});
			// registration to update
			ctClass.getDeclaredMethod("assureDefinitionsLoaded").insertAfter(
					"for (Iterator it = jrReloader.getDirtyWidgets().iterator(); it.hasNext();) {" +
							"  CockpitComponentInfo info = (CockpitComponentInfo)it.next();" +
							"  Optional factory = getFactoryForInfo(info);" +
							"  if (factory != null && factory.isPresent()) {" +
							"    AbstractCockpitComponentDefinition definition = ((CockpitComponentDefinitionFactory)factory.get()).create(info);" +
							"    this.componentDefinitions.put(definition.getCode(), definition);" +
							"    this.definitionsToInfos.put(definition, info);" +
							"  }" +
							"}"
					);
		}
	}

}
