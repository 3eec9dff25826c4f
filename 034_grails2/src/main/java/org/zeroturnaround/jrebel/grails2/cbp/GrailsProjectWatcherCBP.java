/*
 * Patches the Grails project watcher so the reloader can drive compilation and change callbacks
 * through JrGrailsProjectWatcher. While informPluginManager stores entries, it records a map from
 * class name to source file. Each constructor creates a FileChangeCallbackCollector through
 * Grails2Util, and listeners registered in run are wrapped by that collector. compileIfSource does
 * nothing unless a reload is active under GRAILS_RELOAD_KEY. Classes with neither
 * informPluginManager nor a pluginManager field are returned untouched.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.Grails2Plugin;
import org.zeroturnaround.jrebel.grails2.JrGrailsProjectWatcher;
import org.zeroturnaround.jrebel.grails2.util.FileChangeCallbackCollector;
import org.zeroturnaround.jrebel.grails2.util.Grails2Util;

public class GrailsProjectWatcherCBP extends
CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
		throws Exception {

		cp.importPackage("org.codehaus.groovy.grails.compiler");
		cp.importPackage("java.util");
		cp.importPackage("java.io");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.zeroturnaround.jrebel.grails2");
		cp.importPackage("org.zeroturnaround.jrebel.grails2.util");

		// When only pluginManager exists, informPluginManager stays null. The rest is still
		// patched, but no source files are recorded, so getFileByClassName returns null for every
		// name.
		CtMethod informPluginManager = null;
		try {
			informPluginManager = ctClass.getDeclaredMethod("informPluginManager");
		} catch (NotFoundException e) {
			try {
				ctClass.getDeclaredField("pluginManager");
			} catch (NotFoundException e2) {
				return; // neither informPluginManager nor pluginManager present, nothing to patch
			}
		}


		// Fields are added before any instrumentation or added method, because the injected code
		// refers to them by name.
		ctClass.addField(CtField.make("private Map _classNameToSourceFile = new HashMap();", ctClass));
		ctClass.addField(CtField.make("private Logger JR_LOG = LoggerFactory.getLogger(\"Grails2\");", ctClass));
		ctClass.addField(CtField.make("private "+FileChangeCallbackCollector.class.getName() +" _callbackCollector = null;", ctClass));

		// Each put inside informPluginManager first records its key against the method's local
		// variable file, then performs the original put; the method must have a variable named
		// file in scope.
		if (informPluginManager != null) informPluginManager.instrument(new ExprEditor() {

			public void edit(MethodCall m) throws CannotCompileException {
				if ("put".equals(m.getMethodName())) {
					m.replace("{  _classNameToSourceFile.put($1, file); $_ = $proceed($$);}");
				}
			}
		});

		implementJrGrailsProjectWatcher(cp, ctClass);

		// add initialization hook in all projects watcher constructors
		CtConstructor constructors[] = ctClass.getDeclaredConstructors();
		for (int i = 0; i < constructors.length; i++) {
			CtConstructor constructor = constructors[i];
			// insertAfter runs at the end of each declared constructor, so the watcher's own
			// fields are set before the collector is built from $0. Until then, _callbackCollector
			// is null.
			constructor.insertAfter("{ " +
					"  JR_LOG.info(\"Initializing JrGrailsProjectWatcher\"); " +
					" _callbackCollector = "+Grails2Util.class.getName()+
					".initGrailsProjectWatcher((JrGrailsProjectWatcher)$0);}");
		}


		// The original is saved as _compileIfSource with all arguments forwarded through $$. While
		// the reload monitor is inactive, the new body returns without compiling.
		CtMethod m = ctClass.getDeclaredMethod("compileIfSource");
		ctClass.addMethod(CtNewMethod.copy(m, "_compileIfSource", ctClass, null));
		m.setBody("{" +
				" if (MonitorUtil.isActive("+Grails2Plugin.class.getName()+".GRAILS_RELOAD_KEY" +
		")) { " +
		"   return _compileIfSource($$); " +
		" } else { " +
		" return; }}");

	}

	/**
	 * Besides the interface, this adds the methods it needs: lookups into _classNameToSourceFile,
	 * the keys of classChangeEventQueue as pending changes, compileAll delegating to
	 * compiler.compile, and access to _callbackCollector.
	 */
	void implementJrGrailsProjectWatcher(ClassPool cp, CtClass ctClass)
		throws NotFoundException, CannotCompileException {

		// add JrGrailsProjectWatcher interface and its methods
		ctClass.addInterface(cp.get(JrGrailsProjectWatcher.class.getName()));

		ctClass.addMethod(CtNewMethod.make("public File getFileByClassName(String className) { " +
				"  return (File)_classNameToSourceFile.get(className); } ", ctClass));

		ctClass.addMethod(CtNewMethod.make("public Collection getPendingClassChanges() { " +
				              "  return classChangeEventQueue.keySet(); } ", ctClass));
		ctClass.addMethod(CtNewMethod.make("public void compileAll() {" +
				" compiler.compile(); }"
				, ctClass));

		ctClass.addMethod(CtNewMethod.make("public void executeAllCallbacks() { " +
				" _callbackCollector.executeAllCallbacks();" +
		"}", ctClass));

		ctClass.addMethod(CtNewMethod.make("public FileChangeCallbackCollector getCallbackCollector() { " +
				" return _callbackCollector; " +

		"}", ctClass));

		// __run is preferred over run when declared; if neither exists, the NotFoundException from
		// the second lookup propagates out of process.
		CtMethod run = null;
		try {
			run = ctClass.getDeclaredMethod("__run"); // prefer __run if present, otherwise run
		} catch (NotFoundException e) {
			run = ctClass.getDeclaredMethod("run");
		}
		run.instrument(new ExprEditor() {

			public void edit(MethodCall m) throws CannotCompileException {
				if ("addListener".equals(m.getMethodName())) {
					// Every addListener argument list passes through wrapCallback so the collector
					// can see the listener; with no collector the call proceeds unchanged.
					m.replace("{ " +
							" if (_callbackCollector != null) { "+
							" $_ = $proceed(_callbackCollector.wrapCallback($$)); " +
							"} else { " +
							" $_ = $proceed($$); " +
							" } " +
					" }");
				}
			}
		});
	}
}
