/*
 * Rewrites a class's initPortalProperties(String, ClassLoader, Properties, Properties) so that,
 * when the rebel.enable_test_hacks setting is on, it runs the upgrade processes named in the
 * fourth argument after returning normally. If the method already calls initUpgradeProcesses, or
 * the setting is off, the class is left unchanged, and cached results are keyed on that setting.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import java.util.Properties;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.liferay.LiferayStatusPlugin;

public class HookHotDeployListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {
	/**
	 * Read once when the class loads, so changing the setting later has no effect on this
	 * processor.
	 */
	private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
	/**
	 * Javassist source text for a logger call, spliced into the inserted code below.
	 */
	private static final String JR_LOGGER = "LoggerFactory" + ".getLogger" + "(\""+LiferayStatusPlugin.PRODUCT_PREFIX+"\")";


	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the inserted source use short names such as Arrays, List and
		// UpgradeProcessUtil.
		cp.importPackage("java.util");
		cp.importPackage("com.liferay.portal.kernel.upgrade.util.UpgradeProcessUtil");
		cp.importPackage("com.liferay.portal.kernel.util.GetterUtil");
		cp.importPackage("com.liferay.portal.kernel.util.StringUtil");
		cp.importPackage("org.zeroturnaround.javarebel");

		if (TEST_MODE) {
			// Run the hook's upgrade processes after its portal properties are initialized,
			// unless initPortalProperties already calls initUpgradeProcesses itself.
			CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "initPortalProperties", new String[] {
				String.class.getName(),
				ClassLoader.class.getName(),
				Properties.class.getName(),
				Properties.class.getName()
			});

			// A one-element array, because the anonymous editor cannot assign a captured local
			// variable.
			final boolean[] callsInitUpgradeProcesses = new boolean[] {false};

			// The editor only inspects the calls in the method body and does not replace any of
			// them.
			m.instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					if ("initUpgradeProcesses".equals(m.getMethodName())) {
						callsInitUpgradeProcesses[0] = true;
					}
				}
			});

			if (!callsInitUpgradeProcesses[0]) {
				// $2 is the ClassLoader and $4 the fourth Properties argument; if $4 has neither
				// key, the inserted block does nothing.
				m.insertAfter("{" +
					"  if ($4.containsKey(\"release.info.build.number\") || $4.containsKey(\"upgrade.processes\")) {" +
					"    String[] upgradeProcessClassNames = StringUtil.split($4.getProperty(\"upgrade.processes\"));" +
					"    " + JR_LOGGER + ".trace(\"Upgrade process class names: {}\", Arrays.toString(upgradeProcessClassNames));" +
					"    List upgradeProcesses = UpgradeProcessUtil.initUpgradeProcesses($2, upgradeProcessClassNames);" +
					"    UpgradeProcessUtil.upgradeProcess(GetterUtil.getInteger($4.getProperty(\"release.info.build.number\")), upgradeProcesses);" +
					"  }" +

					"}"
				);

			}
		}
	}

	@Override
	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		// Keying the cache on the flag keeps bytecode built with the flag off from being reused
		// when it is on.
		return CachingPolicy.keyOnFlags(TEST_MODE);
	}
}
