package org.zeroturnaround.jrebel.openwebbeans.cbp;

/**
 * Added to BeanAttributesImpl by BeanAttributesImplCBP: takes over the state of freshly built
 * attributes of the same class.
 */
public interface JrBeanAttributesImpl {

  void resetAttributes(JrBeanAttributesImpl newAttributes);
}
