/*
 * Rewrites the DisruptorRepository class nested in CommandHandlerInvoker so its aggregate model is
 * rebuilt when the aggregate type is reloaded. process finds the nested class by simple name and
 * then tries a seven-argument constructor before a five-argument one. The one it finds decides
 * which inspection package is imported and which factory onClassEvent calls. If the nested class
 * or both constructors are missing, it logs a warning and returns with nothing changed. All
 * changes go to the nested class and none to CommandHandlerInvoker itself.
 */
package org.zeroturnaround.jrebel.axon.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CommandHandlerInvokerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	private static final Logger log = LoggerFactory.getLogger("Axon");

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		CtClass ctDisruptorRepositoryInnerClass = null;
		
		// getDeclaredClasses lists the nested classes, and their simple names here carry the
		// outer-class prefix, hence the full CommandHandlerInvoker$DisruptorRepository match.
		for (CtClass ctInnerClass : ctClass.getDeclaredClasses()) {
			if ("CommandHandlerInvoker$DisruptorRepository".equals(ctInnerClass.getSimpleName())) {
				ctDisruptorRepositoryInnerClass = ctInnerClass;
				break;
			}
		}
		
		// Without the nested class there is nothing to hook, so processing stops before any
		// change.
		if (ctDisruptorRepositoryInnerClass == null) {
			log.warn("Unable to process nested class of CommandHandlerInvoker class");
			return;
		}
		
		// At most one of ctConstructor1 and ctConstructor2 ends up set. ctConstructor1 marks the
		// older layout, and its non-null value later selects ModelInspector in onClassEvent.
		CtConstructor ctConstructor1 = null;
        CtConstructor ctConstructor2 = null;
        try {
            // The seven-argument form, with HandlerDefinition and RepositoryProvider, matches the
            // layout whose inspection classes live in modelling.command.inspection.
            ctConstructor2 = ctDisruptorRepositoryInnerClass.getDeclaredConstructor(cp.get(new String[]{"org.axonframework.eventsourcing.AggregateFactory", "org.axonframework.common.caching.Cache", "org.axonframework.eventsourcing.eventstore.EventStore", "org.axonframework.messaging.annotation.ParameterResolverFactory", "org.axonframework.messaging.annotation.HandlerDefinition", "org.axonframework.eventsourcing.SnapshotTriggerDefinition", "org.axonframework.modelling.command.RepositoryProvider"}));
            cp.importPackage("org.axonframework.modelling.command.inspection");
        } catch (NotFoundException ignore) {
            try {
                // The five-argument fallback pairs with the commandhandling.model.inspection
                // package, where ModelInspector is resolved.
                ctConstructor1 = ctDisruptorRepositoryInnerClass.getDeclaredConstructor(cp.get(new String[]{"org.axonframework.eventsourcing.AggregateFactory", "org.axonframework.common.caching.Cache", "org.axonframework.eventsourcing.eventstore.EventStore", "org.axonframework.messaging.annotation.ParameterResolverFactory", "org.axonframework.eventsourcing.SnapshotTriggerDefinition"}));
                cp.importPackage("org.axonframework.commandhandling.model.inspection");
            } catch (NotFoundException ignore2) {
                log.warn("Unable to process constructor of nested class of CommandHandlerInvoker class");
                return;
            }
        }
		
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		
		ctDisruptorRepositoryInnerClass.addInterface(cp.get("org.zeroturnaround.javarebel.ClassEventListener"));
		
		ctDisruptorRepositoryInnerClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Axon\");", ctDisruptorRepositoryInnerClass));
		// Each repository instance gets its own bound listener, which both constructor hooks pass
		// to addClassReloadListener.
		ctDisruptorRepositoryInnerClass.addField(CtField.make("private final ClassEventListener jrWeakCel = ClassEventListenerUtil.bindContextClassLoader(this);", ctDisruptorRepositoryInnerClass));
		
		if (ctConstructor1 != null) {
			// The aggregate type is read from aggregateFactory after the original constructor body
			// has assigned it. The listener is then registered for that type.
			ctConstructor1.insertAfter("{"
				+ "  Class clazz = this.aggregateFactory.getAggregateType();"
				+ "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);"
				+ "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);"
				+ "}"
			);
		}
		
		if (ctConstructor2 != null) {
			// The same registration as for ctConstructor1, applied to the newer constructor. Only
			// the constructor that was actually found gets it.
			ctConstructor2.insertAfter("{"
				+ "  Class clazz = this.aggregateFactory.getAggregateType();"
				+ "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);"
				+ "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);"
				+ "}"
			);
		}
		
		// The older constructor form uses ModelInspector, the newer one AnnotatedAggregateMetaModelFactory
		ctDisruptorRepositoryInnerClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {"
			+ "  jrLog.info(\"onClassEvent() = {} @ {}\", clazz, this);"
			+ "  model = " + (ctConstructor1 != null ? "ModelInspector" : "AnnotatedAggregateMetaModelFactory") + ".inspectAggregate(clazz);"
			+ "}",
			ctDisruptorRepositoryInnerClass
		));
		
		// Fixes this listener's priority value at 124.
		ctDisruptorRepositoryInnerClass.addMethod(CtNewMethod.make("public int priority() {"
			+ "  return 124;"
			+ "}",
			ctDisruptorRepositoryInnerClass
		));
	}

}
