/*
 * Rewrites CamelContextFactoryBean so that a Spring bean-definition reload reuses the existing
 * SpringCamelContext instead of building a new one. The createContext call inside getContext is
 * replaced. Outside a reload, the new context is cached per application context in a static map
 * and a route-builder listener is registered. During a reload, the cached context is returned when
 * one exists. afterPropertiesSet is extended to rebuild the routes during reloads.
 */
package org.zeroturnaround.jrebel.camel.spring.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.beans.CamelRouteBuilderCreationListener;
import org.zeroturnaround.javarebel.integration.spring.beans.SpringBeansPlugin;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CamelContextFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source use short names such as Map, SpringCamelContext and
    // JrDefaultListableBeanFactory.
    cp.importPackage("java.util");
    cp.importPackage("org.apache.camel.spring");
    cp.importPackage("org.springframework.beans");

    // Keys are application contexts held weakly, so an entry goes away once its context is
    // unreachable. Because the map is static, every factory bean instance shares it.
    ctClass.addField(CtField.make("private static final Map __contexts = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    // For example, the first load stores context C for application context A, and a later reload
    // under A returns C. If nothing is stored, createContext is called as before.
    ctClass.getDeclaredMethod("getContext").instrument(new JavassistUtil.MethodCallReplaceEditor("createContext",
      "{" +
      "  if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
      "    SpringCamelContext context = (SpringCamelContext) __contexts.get(getApplicationContext());" +
      "    if (context != null) {" +
      "      $_ = context;" +
      "    } else {" +
      "      $_ = $proceed($$);" +
      "    }" +
      "  } else {" +
      "    $_ = $proceed($$);" +

      "    if (applicationContext.getAutowireCapableBeanFactory() instanceof JrDefaultListableBeanFactory) {" +
      "      JrDefaultListableBeanFactory bf = ((JrDefaultListableBeanFactory)applicationContext.getAutowireCapableBeanFactory());" +
      "      JrBeanReloader reloader = bf.getReloader();" +
      "      if (reloader != null) {" +
      "        reloader.addBeanCreationListener(new " + CamelRouteBuilderCreationListener.class.getName() + "($_));" +
      "      }" +
      "    } " +

      "    __contexts.put(getApplicationContext(), $_);" +
      "  }" +
      "}"));

    // When bean definitions are reloading, set up the routes again after afterPropertiesSet
    if (JavassistUtil.hasDeclaredMethod(ctClass, "afterPropertiesSet")) {
      // The listener is added only when the bean factory is a JrDefaultListableBeanFactory with a
      // non-null reloader. Here, code appended after afterPropertiesSet reruns setupRoutes during
      // reloads, and any failure is logged instead of being thrown.
      ctClass.getDeclaredMethod("afterPropertiesSet").insertAfter(
          "{" +
          "if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
          "  try {" +
          "    setupRoutes();" +
          "  } catch (Exception e) {" +
          "    " + LoggerFactory.class.getName() + ".getLogger(\"" + SpringBeansPlugin.class.getName() + "\").error(\"Failed to refresh spring camel context.\", e);" +
          "  }" +
          "}}"
        );
    }

  }

}
