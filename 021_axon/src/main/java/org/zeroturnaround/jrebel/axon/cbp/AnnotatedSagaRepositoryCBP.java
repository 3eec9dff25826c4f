/*
 * Rewrites the Axon annotated saga repository so its sagaModel is rebuilt when the saga type is
 * reloaded. process accepts either the Builder-taking constructor or a five-argument older form,
 * importing the matching SagaModel package. If neither exists it logs a warning and returns with
 * no changes. It then adds the listener interface and fields, removes final from sagaModel,
 * registers the listener for this.sagaType after construction, and adds onClassEvent and priority.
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

public class AnnotatedSagaRepositoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

	private static final Logger log = LoggerFactory.getLogger("Axon");

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		CtConstructor ctConstructor = null;
        try {
            // The Builder constructor marks the modelling.saga package layout, so SagaModel is
            // resolved from modelling.saga.metamodel.
            ctConstructor = ctClass.getDeclaredConstructor(cp.get(new String[]{"org.axonframework.modelling.saga.repository.AnnotatedSagaRepository$Builder"}));
            cp.importPackage("org.axonframework.modelling.saga.metamodel");
		}
		catch (NotFoundException ignore) {
		    try {
		        // The older layout keeps SagaModel under eventhandling.saga.metamodel and takes
		        // the store, model, injector and lock factory directly.
		        ctConstructor = ctClass.getDeclaredConstructor(cp.get(new String[]{"java.lang.Class", "org.axonframework.eventhandling.saga.repository.SagaStore", "org.axonframework.eventhandling.saga.metamodel.SagaModel", "org.axonframework.eventhandling.saga.ResourceInjector", "org.axonframework.common.lock.LockFactory"}));
                cp.importPackage("org.axonframework.eventhandling.saga.metamodel");
		    } catch (NotFoundException ignore2) {
                log.warn("Unable to process constructor of AnnotatedSagaRepository class");
		        return;
		    }
		}
		
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		
		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
		
		ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Axon\");", ctClass));
		ctClass.addField(CtField.make("private final ClassEventListener jrWeakCel = ClassEventListenerUtil.bindContextClassLoader(this);", ctClass));
		
		// Without this, the assignment in the added onClassEvent would target a final field.
		JavassistUtil.removeFinalModifer(ctClass, "sagaModel");
		
		if (ctConstructor != null) {
			ctConstructor.insertAfter("{"
				+ "  Class clazz = this.sagaType;"
				+ "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);"
				+ "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);"
				+ "}"
			);
		}
		
		ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {"
			+ "  jrLog.info(\"onClassEvent() = {} @ {}\", clazz, this);"
			+ "  SagaModel sagaModel2 = sagaModel.modelFactory().modelOf(clazz);"
			+ "  sagaModel = sagaModel2;"
			+ "}",
			ctClass
		));
		
		ctClass.addMethod(CtNewMethod.make("public int priority() {"
			+ "  return 121;"
			+ "}",
			ctClass
		));
	}

}
