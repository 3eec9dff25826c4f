/*
 * Patches postProcessBeanDefinitionRegistry so that each scan call inside it is tracked by the
 * JRebel Spring integration. When the registry behind the scanner is a
 * JrDefaultListableBeanFactory, the scanner and its first argument are registered as a component
 * scanner on the factory's data. The scan is then bracketed by enterScanner and exitScanner. The
 * class is left unmodified if the Spring plugin is disabled or JrDefaultListableBeanFactory is
 * missing from the pool. Caching is keyed on that class so the two outcomes are cached apart.
 */
package org.zeroturnaround.jrebel.grails4.cbp;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.grails4.Grails4Plugin;

public class GrailsComponentScanPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final static Logger log = LoggerFactory.getLogger(Grails4Plugin.PRODUCT_PREFIX);

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Returning early leaves the bytecode as loaded, so Grails scans without reload tracking.
    if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_plugin")) {
      log.warn("GrailsComponentScanPostProcessor requires Spring plugin, which is currently disabled");
      return;
    }

    if (!JavassistUtil.hasClass(cp, "org.springframework.beans.JrDefaultListableBeanFactory")) {
      log.warn("Grails running without JRebel Spring plugin");
    } else {
      cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");
      // Only calls named scan are replaced; other calls in the method keep their original form.
      ctClass.getDeclaredMethod("postProcessBeanDefinitionRegistry").instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("scan".equals(m.getMethodName())) {
              // $0 is the scanner the call targets and $1 is its first argument. jrEntered ensures
              // exitScanner runs only after a matching enterScanner, and the finally block pairs
              // them even when scan throws. Registries of any other type just run the original
              // scan.
              m.replace(
              "{" +
              "  org.springframework.beans.factory.support.BeanDefinitionRegistry jrRegistry = $0.getRegistry();" +
              "  boolean jrEntered = false;" +
              "  try {" +
              "    if (jrRegistry instanceof " + JrDefaultListableBeanFactory.class.getName() + ") {" +
              "      ((" + JrDefaultListableBeanFactory.class.getName() + ") jrRegistry).getBeanFactoryData().addComponentScanner(" +
              "          new ComponentScannerWebApplicationInitializer($0, $1));" +
              "      AnnotationBeanDefinitionManager.enterScanner(jrRegistry);" +
              "      jrEntered = true;" +
              "    }" +
              "    $_ = $proceed($$);" +
              "  } finally {" +
              "    if (jrEntered) AnnotationBeanDefinitionManager.exitScanner();" +
              "  }" +
              "}"
              );
            }
          }
        }
      );
    }
  }

  /**
   * The processed bytecode depends on whether JrDefaultListableBeanFactory resolves, so the cache
   * key includes that class.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.springframework.beans.JrDefaultListableBeanFactory"});
  }
}
