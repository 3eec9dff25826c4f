/*
 * Rewrites the Axon annotation saga metamodel factory so it registers, as a reload listener, every
 * class passed to modelOf. It drops that class's registry entry when a class event arrives. Unlike
 * the other processors it hooks a method instead of a constructor, so registration depends on
 * calls to modelOf. A class that is never passed to modelOf is never listened for.
 */
package org.zeroturnaround.jrebel.axon.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationSagaMetaModelFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// java.util is imported so the added source can compile against the factory's
		// collection-typed registry field.
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		
		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
		
		ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Axon\");", ctClass));
		// Initialized per instance, so each factory object gets its own listener that is bound
		// through ClassEventListenerUtil.
		ctClass.addField(CtField.make("private final ClassEventListener jrWeakCel = ClassEventListenerUtil.bindContextClassLoader(this);", ctClass));
		
		CtMethod ctMethod = ctClass.getDeclaredMethod("modelOf", cp.get(new String[]{"java.lang.Class"}));
		// Inserted before the body, this registration of the saga type ($1) runs on every modelOf
		// call, not only the first.
		ctMethod.insertBefore("{"
    		+ "  Class clazz = $1;"
    		+ "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);"
    		+ "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);"
    		+ "}"
		);
		
		// Only the changed class's entry is removed from registry. Entries for other classes are
		// kept, and eventType is ignored.
		ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {"
			+ "  jrLog.info(\"onClassEvent() = {} @ {}\", clazz, this);"
			+ "  registry.remove(clazz);"
			+ "}",
			ctClass
		));
		
		ctClass.addMethod(CtNewMethod.make("public int priority() {"
			+ "  return 131;"
			+ "}",
			ctClass
		));
	}

}
