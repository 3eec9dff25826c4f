/*
 * Adds to the processed class a method jrGetFreshParserContextWith that builds a new Spring XML
 * ParserContext for a given bean definition registry. It reuses the class's own classLoader,
 * beanBuildResource and namespaceHandlerResolver fields. Javassist compiles the source against the
 * imported Spring packages, so those three fields must exist in the class or compilation fails.
 */
package org.zeroturnaround.jrebel.grails4.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.springframework.beans.factory.support");
		cp.importPackage("org.springframework.beans.factory.xml");
		cp.importPackage("org.springframework.beans.factory.parsing");
		// A new XmlBeanDefinitionReader is made on each call, so the returned context's reader
		// works on the registry passed in.
		String method = "public ParserContext jrGetFreshParserContextWith(BeanDefinitionRegistry registry) {"
				+ "  XmlBeanDefinitionReader freshXmlBeanDefinitionReader = new XmlBeanDefinitionReader(registry);"
				+ "  freshXmlBeanDefinitionReader.setBeanClassLoader(classLoader);"
				+ "  XmlReaderContext readerContext = new XmlReaderContext(beanBuildResource, new FailFastProblemReporter(), new EmptyReaderEventListener(),"
				+ "                new NullSourceExtractor(), freshXmlBeanDefinitionReader, namespaceHandlerResolver);"
				+ "  return new ParserContext(readerContext, new BeanDefinitionParserDelegate(readerContext));}";
		ctClass.addMethod(CtNewMethod.make(method, ctClass));
	}

}
