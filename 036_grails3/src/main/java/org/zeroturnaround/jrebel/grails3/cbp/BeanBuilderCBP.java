/*
 * Adds to Grails' BeanBuilder a method that builds a new ParserContext bound to a given bean
 * registry. Code that GrailsApplicationPostProcessorCBP injects calls this method to rebuild XML
 * component scanners for the target registry.
 */
package org.zeroturnaround.jrebel.grails3.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The Javassist compiler resolves the simple names in the method source below through these
    // packages. The added method builds its reader and context from BeanBuilder's own classLoader,
    // beanBuildResource and namespaceHandlerResolver fields, with a fail-fast reporter, an empty
    // event listener and a null source extractor.
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.springframework.beans.factory.xml");
    cp.importPackage("org.springframework.beans.factory.parsing");

    // Add a method to build a new ParserContext as it was originally built from BeanBuilder.
    ctClass.addMethod(CtNewMethod.make(
        "public ParserContext jrGetFreshParserContextWith(" +
        "BeanDefinitionRegistry registry) {" +
        "  XmlBeanDefinitionReader freshXmlBeanDefinitionReader = new XmlBeanDefinitionReader(registry);" +
        "  freshXmlBeanDefinitionReader.setBeanClassLoader(classLoader);" +
        "  XmlReaderContext readerContext = new XmlReaderContext(" +
        "      beanBuildResource," +
        "      new FailFastProblemReporter()," +
        "      new EmptyReaderEventListener()," +
        "      new NullSourceExtractor()," +
        "      freshXmlBeanDefinitionReader," +
        "      namespaceHandlerResolver);" +
        "  return new ParserContext(readerContext, new BeanDefinitionParserDelegate(readerContext));" +
        "}", ctClass));
  }

}
