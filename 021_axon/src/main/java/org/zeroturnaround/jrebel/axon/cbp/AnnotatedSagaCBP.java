/*
 * Rewrites an Axon saga class so each instance rebuilds its saga model when the saga instance's
 * class is reloaded. process tries three constructor signatures in turn. It imports the SagaModel
 * package that matches the one it finds, and if none matches it logs a warning and changes
 * nothing. It then makes the class a ClassEventListener, adds a logger field and a listener field,
 * and drops final from metaModel. It appends registration code to the found constructor and adds
 * onClassEvent and priority.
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

public class AnnotatedSagaCBP extends CacheAwareJavassistClassBytecodeProcessor {

	private static final Logger log = LoggerFactory.getLogger("Axon");

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		CtConstructor ctConstructor = null;
		try {
            // The newest form, ending in MessageHandlerInterceptorMemberChain, is tried first. The
            // importPackage call after each match decides which package the unqualified SagaModel
            // in the added onClassEvent source resolves to.
            ctConstructor = ctClass.getDeclaredConstructor(cp.get(new String[]{"java.lang.String", "java.util.Set", "java.lang.Object", "org.axonframework.modelling.saga.metamodel.SagaModel", "org.axonframework.messaging.annotation.MessageHandlerInterceptorMemberChain"}));
            cp.importPackage("org.axonframework.modelling.saga.metamodel");
		}
		catch (NotFoundException ignore) {
            try {
                ctConstructor = ctClass.getDeclaredConstructor(cp.get(new String[]{"java.lang.String", "java.util.Set", "java.lang.Object", "org.axonframework.modelling.saga.metamodel.SagaModel"}));
                cp.importPackage("org.axonframework.modelling.saga.metamodel");
            } catch (NotFoundException ignore2) {
                try {
                    // The oldest form takes a TrackingToken and a SagaModel from
                    // eventhandling.saga.metamodel, so that package is imported instead.
                    ctConstructor = ctClass.getDeclaredConstructor(cp.get(new String[]{"java.lang.String", "java.util.Set", "java.lang.Object", "org.axonframework.eventsourcing.eventstore.TrackingToken", "org.axonframework.eventhandling.saga.metamodel.SagaModel"}));
                    cp.importPackage("org.axonframework.eventhandling.saga.metamodel");
                } catch (NotFoundException ignore3) {
                    // Returning here leaves the class untouched: no interface, fields or methods
                    // are added.
                    log.warn("Unable to process constructor of AnnotatedSaga class");
                    return;
                }
            }
		}
		
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		
		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
		
		ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Axon\");", ctClass));
		// This initializer runs in each constructor before the code appended by insertAfter, so
		// jrWeakCel is already set when it is passed to addClassReloadListener.
		ctClass.addField(CtField.make("private final ClassEventListener jrWeakCel = ClassEventListenerUtil.bindContextClassLoader(this);", ctClass));
		
		// onClassEvent assigns metaModel outside a constructor, which a final field would not
		// allow.
		JavassistUtil.removeFinalModifer(ctClass, "metaModel");
		
		if (ctConstructor != null) {
			// The appended code runs at the constructor's normal exit and registers jrWeakCel for
			// the runtime class of sagaInstance, not a declared type.
			ctConstructor.insertAfter("{"
				+ "  Class clazz = sagaInstance.getClass();"
				+ "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);"
				+ "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);"
				+ "}"
			);
		}
		
		// Builds the new model through the current model's own modelFactory().modelOf(clazz) and
		// then swaps it in. eventType is not consulted, so every event for the class triggers a
		// rebuild.
		ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {"
			+ "  jrLog.info(\"onClassEvent() = {} @ {}\", clazz, this);"
			+ "  SagaModel metaModel2 = metaModel.modelFactory().modelOf(clazz);"
			+ "  metaModel = metaModel2;"
			+ "}",
			ctClass
		));
		
		// Each processor in this module returns its own value here: 125 for the saga, 120 for the
		// saga manager, 121 for the saga repository, 124 for the command handler repository and
		// 131 for the metamodel factory.
		ctClass.addMethod(CtNewMethod.make("public int priority() {"
			+ "  return 125;"
			+ "}",
			ctClass
		));
	}

}
