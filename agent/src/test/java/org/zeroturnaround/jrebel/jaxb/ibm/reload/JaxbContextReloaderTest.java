package org.zeroturnaround.jrebel.jaxb.ibm.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * JAXBIbmPlugin patches the IBM JDK's JAXBContextImpl, which no registry serves; the patched
 * context calls its reloader as this test does.
 */
public class JaxbContextReloaderTest {

  static class Context implements JrContext {
    JaxbContextReloader __reloader;
    Object[] jrConstructorArgs = { "args" };
    Map<Class<?>, String> beanInfoMap;

    Context(Class<?> beanClass) {
      beanInfoMap = Collections.<Class<?>, String>singletonMap(beanClass, "info");
    }

    public Set<Class<?>> jrGetBeanClasses() {
      return beanInfoMap.keySet();
    }

    public JrContext jrNewInstance() {
      Context fresh = new Context(Integer.class);
      fresh.jrConstructorArgs = null;
      return fresh;
    }
  }

  @Test
  public void onlyReloadOfBeanClassRebuildsContext() throws Exception {
    Context context = new Context(String.class);
    context.__reloader = JaxbContextReloader.create(context);
    Map<Class<?>, String> before = context.beanInfoMap;

    JaxbContextReloader.masterListener.onClassEvent(0, Long.class);
    context.__reloader.checkAndReload();
    assertSame(before, context.beanInfoMap);

    JaxbContextReloader.masterListener.onClassEvent(0, String.class);
    JaxbContextReloader reloader = context.__reloader;
    reloader.checkAndReload();
    assertEquals(Collections.singleton(Integer.class), context.jrGetBeanClasses());
    assertSame(reloader, context.__reloader);
    assertEquals("args", context.jrConstructorArgs[0]);
  }
}
