package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * A scan declared in XML (a component-scan element): scanning again parses the element again.
 */
public class ComponentScannerXml implements JrComponentScanner {

  private final BeanDefinitionParser beanDefinitionParser;
  private final Element element;
  private final ParserContext parserContext;

  public ComponentScannerXml(BeanDefinitionParser beanDefinitionParser, Element element, ParserContext parserContext) {
    this.beanDefinitionParser = beanDefinitionParser;
    this.element = element;
    this.parserContext = parserContext;
  }

  public BeanDefinitionParser getBeanDefinitionParser() {
    return beanDefinitionParser;
  }

  public Element getElement() {
    return element;
  }

  public void scan() {
    beanDefinitionParser.parse(element, parserContext);
  }
}
