/*
 * Patches GrailsApplicationPostProcessor so that bean registration copies JRebel's Spring
 * component-scanning data from the unrefreshed context's bean factory into the registry being
 * filled. The patch is applied only when the Spring plugin is enabled and the pool has
 * JrDefaultListableBeanFactory. Otherwise a warning is logged and the class is left unchanged. The
 * patch calls BeanBuilder.jrGetFreshParserContextWith, which BeanBuilderCBP supplies, to rebuild
 * XML scanners for the target registry.
 */
package org.zeroturnaround.jrebel.grails3.cbp;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Hook in to do the registration of all Grails Spring Beans.
 *
 */
public class GrailsApplicationPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("grails3");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {


    if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_plugin")) {
      // this is unable to work with Spring plugin disabled.
      log.warn("GrailsApplicationPostProcessor requires Spring plugin, which is currently disabled");
      return;
    }
    else if (!JavassistUtil.hasClass(cp, "org.springframework.beans.JrDefaultListableBeanFactory")) {
      log.warn("Grails 3 running without JRebel Spring plugin");
      return;
    }

    // The simple names in the replacement source resolve through these imports, for example
    // BeanBuilder, Iterator, JrComponentScanner and ComponentScannerXml.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.annotations");
    cp.importPackage("java.util");
    cp.importPackage("grails.spring.BeanBuilder");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.JrDefaultListableBeanFactory");
    cp.importPackage("org.springframework.beans.JrBeanReloader");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.springframework.beans.factory.xml");

    // This step must come before instrumenting, so that the pool's BeanBuilder already has
    // jrGetFreshParserContextWith when the source that calls it is compiled.
    processDependencies(cp);

    CtMethod ctMethod = ctClass.getDeclaredMethod("postProcessBeanDefinitionRegistry");

    // Copy component scanners and scanned classes from the temporary factory into the target registry.
    ctMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("registerBeansWithRegistry".equals(m.getMethodName())) {
          // $0 is the object that registerBeansWithRegistry is called on, and $1 is its first
          // argument, the target registry. The copy runs after the original call, and only when
          // both the temporary factory and $1 are JrDefaultListableBeanFactory instances. XML
          // scanners are recreated with a parser context built for $1, and other scanners are
          // added as they are. The scanned-class manager of the temporary factory is then merged
          // into the target's manager.
          m.replace("$proceed($$);" +
              "if (" +
              "  $0.getUnrefreshedApplicationContext().getAutowireCapableBeanFactory() instanceof "+JrDefaultListableBeanFactory.class.getName()+" &&" +
              "  $1 instanceof "+JrDefaultListableBeanFactory.class.getName()+") {" +
              "  JrDefaultListableBeanFactory jrTempFactory = " +
              "      (JrDefaultListableBeanFactory) $0.getUnrefreshedApplicationContext().getAutowireCapableBeanFactory();" +
              "  JrDefaultListableBeanFactory jrFactory = (JrDefaultListableBeanFactory) $1;" +

              "  BeanBuilder jrBB = new BeanBuilder(null, $0, grailsApplication.getClassLoader());" +

              "  for (Iterator it = jrTempFactory.getBeanFactoryData().getComponentScanners().iterator(); it.hasNext(); ) {" +
              "    JrComponentScanner scanner = (JrComponentScanner) it.next();" +
              "    if (scanner instanceof ComponentScannerXml) {" +
              "      ComponentScannerXml scannerXml = (ComponentScannerXml) scanner;" +
              "      jrFactory.getBeanFactoryData().addComponentScanner(" +
              "          new ComponentScannerXml(" +
              "              scannerXml.getBeanDefinitionParser()," +
              "              scannerXml.getElement()," +
              "              jrBB.jrGetFreshParserContextWith($1)));" +
              "    }" +
              "    else {" +
              "      jrFactory.getBeanFactoryData().addComponentScanner(scanner);" +
              "    }" +
              "  }" +

              // Fix scanned classes
              "  jrFactory.getBeanFactoryData().getScannedClassManager()" +
              "      .addScannedClassManager(jrTempFactory.getBeanFactoryData().getScannedClassManager());" +
              "}");
        }
      }
    });
  }

  /**
   * Gives the pool's BeanBuilder a method with the same signature that returns null, so the call
   * in the replacement source compiles. BeanBuilderCBP adds a method with a working body when it
   * processes BeanBuilder.
   */
  private void processDependencies(ClassPool cp) throws NotFoundException, CannotCompileException {
    // Add dependencies and required methods
    CtClass bbClass = cp.get("grails.spring.BeanBuilder");
    // Add a method to build a new ParserContext as it was originally built from BeanBuilder.
    bbClass.addMethod(CtNewMethod.make(
        "public ParserContext jrGetFreshParserContextWith(" +
            "BeanDefinitionRegistry registry) {" +
            "  return null;" +
            "}", bbClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key depends on JrDefaultListableBeanFactory, the class whose presence decides
    // whether process patches anything.
    return CachingPolicy.keyOnClasses(cp, "org.springframework.beans.JrDefaultListableBeanFactory");
  }
}
