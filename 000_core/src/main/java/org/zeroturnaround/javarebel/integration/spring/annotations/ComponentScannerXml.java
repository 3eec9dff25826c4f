package org.zeroturnaround.javarebel.integration.spring.annotations;

import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * The XML component scan under the package name that the Grails 3 integration uses.
 */
public class ComponentScannerXml extends org.zeroturnaround.javarebel.integration.spring.context.annotations.ComponentScannerXml
    implements JrComponentScanner {

  public ComponentScannerXml(BeanDefinitionParser beanDefinitionParser, Element element, ParserContext parserContext) {
    super(beanDefinitionParser, element, parserContext);
  }
}
