package org.zeroturnaround.jrebel.axon;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class AxonPluginTest {

  public static class Saga {
  }

  private final ClassLoader cl = new PatchingClassLoader(
      Agent.start(getClass().getClassLoader(), getClass().getClassLoader()),
      PatchingClassLoader.locationOf("org.axonframework.modelling.saga.AnnotatedSaga"));

  private final Object factory = newInstance("org.axonframework.modelling.saga.metamodel.AnnotationSagaMetaModelFactory");

  @Test
  public void sagaModelIsBuiltAgainAfterTheSagaClassReloads() throws Exception {
    Object model = modelOf(Saga.class);
    assertSame(model, modelOf(Saga.class));

    ((ClassEventListener) factory).onClassEvent(ClassEventListener.EVENT_RELOADED, Saga.class);

    assertNotSame(model, modelOf(Saga.class));
  }

  @Test
  public void sagaTakesTheNewModel() throws Exception {
    Object model = modelOf(Saga.class);
    Class<?> c = cl.loadClass("org.axonframework.modelling.saga.AnnotatedSaga");
    Object saga = c.getConstructors()[0].newInstance("id", new HashSet<Object>(), new Saga(), model);

    // in the order of the listeners' priorities
    ((ClassEventListener) factory).onClassEvent(ClassEventListener.EVENT_RELOADED, Saga.class);
    ((ClassEventListener) saga).onClassEvent(ClassEventListener.EVENT_RELOADED, Saga.class);

    Field metaModel = c.getDeclaredField("metaModel");
    metaModel.setAccessible(true);
    assertSame(modelOf(Saga.class), metaModel.get(saga));
    assertNotSame(model, metaModel.get(saga));
  }

  private Object modelOf(Class<?> type) throws Exception {
    Method modelOf = factory.getClass().getMethod("modelOf", Class.class);
    return modelOf.invoke(factory, type);
  }

  private Object newInstance(String name) {
    try {
      return cl.loadClass(name).getConstructor().newInstance();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
