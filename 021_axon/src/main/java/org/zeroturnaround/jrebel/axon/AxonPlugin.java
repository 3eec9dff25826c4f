/*
 * Hooks bytecode processors into Axon framework classes as they are loaded, so those classes
 * register reload listeners, rebuild or drop cached aggregate models, and unsubscribe old event
 * listeners. preinit pairs each processor with the fully qualified names of the classes it
 * rewrites. checkDependencies checks class resources for the annotation-handler post-processor.
 * The remaining getters only return fixed metadata.
 */
package org.zeroturnaround.jrebel.axon;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.axon.cbp.AbstractAnnotationHandlerBeanPostProcessorCBP;
import org.zeroturnaround.jrebel.axon.cbp.AbstractRepositoryCBP;
import org.zeroturnaround.jrebel.axon.cbp.AbstractSagaManagerCBP;
import org.zeroturnaround.jrebel.axon.cbp.AnnotatedAggregateMetaModelFactoryCBP;
import org.zeroturnaround.jrebel.axon.cbp.AnnotatedSagaCBP;
import org.zeroturnaround.jrebel.axon.cbp.AnnotatedSagaManagerCBP;
import org.zeroturnaround.jrebel.axon.cbp.AnnotatedSagaRepositoryCBP;
import org.zeroturnaround.jrebel.axon.cbp.AnnotationSagaMetaModelFactoryCBP;
import org.zeroturnaround.jrebel.axon.cbp.AxonVersionMetricsCBP;

public class AxonPlugin implements Plugin {
  /**
   * Logger name used by the processors. It is also spliced as a string literal into source
   * injected into the rewritten classes, so changing it changes the logger name those classes use
   * too.
   */
  public static final String PRODUCT_PREFIX = "Axon";

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    final ClassLoader cl = AxonPlugin.class.getClassLoader();

    // Registered against a single class name, unlike the pairs that follow.
    integration.addIntegrationProcessor(cl, new String[] {
        "org.axonframework.common.AxonThreadFactory"
    }, new AxonVersionMetricsCBP());

    // Both names are listed because the post-processor sits in common.annotation in one package
    // layout and in spring.config in the other. These are the same two names that
    // checkDependencies looks up.
    integration.addIntegrationProcessor(cl, new String[] {
        "org.axonframework.common.annotation.AbstractAnnotationHandlerBeanPostProcessor",
        "org.axonframework.spring.config.AbstractAnnotationHandlerBeanPostProcessor"
    },new AbstractAnnotationHandlerBeanPostProcessorCBP());

    // In each pair, the first name uses the commandhandling or eventhandling.saga packages and the
    // second uses the modelling packages, so one processor instance serves either layout.
    integration.addIntegrationProcessor(cl, new String[] {
        "org.axonframework.commandhandling.model.inspection.AnnotatedAggregateMetaModelFactory",
        "org.axonframework.modelling.command.inspection.AnnotatedAggregateMetaModelFactory"
    }, new AnnotatedAggregateMetaModelFactoryCBP());

    integration.addIntegrationProcessor(cl, new String[] {
        "org.axonframework.commandhandling.model.AbstractRepository",
        "org.axonframework.modelling.command.AbstractRepository"
    }, new AbstractRepositoryCBP());

    integration.addIntegrationProcessor(cl, new String[] {
        "org.axonframework.eventhandling.saga.metamodel.AnnotationSagaMetaModelFactory",
        "org.axonframework.modelling.saga.metamodel.AnnotationSagaMetaModelFactory"
    }, new AnnotationSagaMetaModelFactoryCBP());

    integration.addIntegrationProcessor(cl, new String[] {
        "org.axonframework.eventhandling.saga.AnnotatedSaga",
        "org.axonframework.modelling.saga.AnnotatedSaga"
    }, new AnnotatedSagaCBP());

    integration.addIntegrationProcessor(cl, new String[] {
        "org.axonframework.eventhandling.saga.repository.AnnotatedSagaRepository",
        "org.axonframework.modelling.saga.repository.AnnotatedSagaRepository"
    }, new AnnotatedSagaRepositoryCBP());

    integration.addIntegrationProcessor(cl, new String[] {
        "org.axonframework.eventhandling.saga.AbstractSagaManager",
        "org.axonframework.modelling.saga.AbstractSagaManager"
    }, new AbstractSagaManagerCBP());

    integration.addIntegrationProcessor(cl, new String[] {
        "org.axonframework.eventhandling.saga.AnnotatedSagaManager",
        "org.axonframework.modelling.saga.AnnotatedSagaManager"
    }, new AnnotatedSagaManagerCBP());
  }

  /**
   * True when at least one lookup returns a resource. For example, a classpath with only the
   * spring.config variant gives false || true = true, and one with neither gives false. The second
   * lookup runs only if the first finds nothing.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.axonframework.spring.config.AbstractAnnotationHandlerBeanPostProcessor") != null
            || crs.getClassResource("org.axonframework.common.annotation.AbstractAnnotationHandlerBeanPostProcessor") != null;
  }

  public String getId() {
    return "axon_plugin";
  }

  public String getName() {
    return "Axon Plugin";
  }

  /**
   * Returned as an HTML list-item fragment rather than plain text.
   */
  public String getDescription() {
    return "<li>Fixes issue with Axon registering duplicate listeners to EventBus on Spring Bean reconfiguration</li>";
  }

  /**
   * No author or website is supplied; both getters return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
