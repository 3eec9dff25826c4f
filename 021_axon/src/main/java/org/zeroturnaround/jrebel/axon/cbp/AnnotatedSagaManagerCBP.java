/*
 * Rewrites the Axon annotated saga manager so its sagaMetaModel is rebuilt when the managed saga
 * type is reloaded. process first looks for the Builder-taking constructor and then for two older
 * multi-argument forms, importing the matching SagaModel package each time. If none is found it
 * logs a warning and stops. It then adds the listener interface and fields, makes sagaMetaModel
 * non-final and the superclass's sagaType public, and hooks the constructor. Finally it adds
 * onClassEvent, which swaps in a fresh model, and priority.
 */
package org.zeroturnaround.jrebel.axon.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotatedSagaManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	private static final Logger log = LoggerFactory.getLogger("Axon");

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		CtConstructor ctConstructor = null;
        try {
            // `$Builder` is the binary name of the nested Builder class, which is the form
            // ClassPool.get expects for nested types.
            ctConstructor = ctClass.getDeclaredConstructor(cp.get(new String[]{"org.axonframework.modelling.saga.AnnotatedSagaManager$Builder"}));
            cp.importPackage("org.axonframework.modelling.saga.metamodel");
		}
		catch (NotFoundException ignore) {
		    try {
		        // The five-argument form with ListenerInvocationErrorHandler is tried before the
		        // four-argument form without it.
		        ctConstructor = ctClass.getDeclaredConstructor(cp.get(new String[]{"java.lang.Class", "org.axonframework.eventhandling.saga.SagaRepository", "java.util.function.Supplier", "org.axonframework.eventhandling.saga.metamodel.SagaModel", "org.axonframework.eventhandling.ListenerInvocationErrorHandler"}));
                cp.importPackage("org.axonframework.eventhandling.saga.metamodel");
		    } catch (NotFoundException ignore2) {
                try {
                    ctConstructor = ctClass.getDeclaredConstructor(cp.get(new String[]{"java.lang.Class", "org.axonframework.eventhandling.saga.SagaRepository", "java.util.function.Supplier", "org.axonframework.eventhandling.saga.metamodel.SagaModel"}));
                    cp.importPackage("org.axonframework.eventhandling.saga.metamodel");
                } catch (NotFoundException ignore3) {
                    log.warn("Unable to process constructor of AnnotatedSagaManager class");
                    return;
                }
            }
		}
		
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		
		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
		
		ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Axon\");", ctClass));
		ctClass.addField(CtField.make("private final ClassEventListener jrWeakCel = ClassEventListenerUtil.bindContextClassLoader(this);", ctClass));
		
		// onClassEvent reassigns sagaMetaModel after construction, which a final field would not
		// allow.
		JavassistUtil.removeFinalModifer(ctClass, "sagaMetaModel");
		// The appended constructor code reads sagaType, which is declared on the superclass, so
		// the field is made public there to let the subclass's added code see it.
		JavassistUtil.makeFieldPublic(ctClass.getSuperclass(), "sagaType");
		
		if (ctConstructor != null) {
			ctConstructor.insertAfter("{"
				+ "  Class clazz = sagaType;"
				+ "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);"
				+ "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);"
				+ "}"
			);
		}
		
		ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {"
			+ "  jrLog.info(\"onClassEvent() = {} @ {}\", clazz, this);"
			+ "  SagaModel sagaMetaModel2 = sagaMetaModel.modelFactory().modelOf(clazz);"
			+ "  sagaMetaModel = sagaMetaModel2;"
			+ "}",
			ctClass
		));
		
		ctClass.addMethod(CtNewMethod.make("public int priority() {"
			+ "  return 120;"
			+ "}",
			ctClass
		));
	}

}
