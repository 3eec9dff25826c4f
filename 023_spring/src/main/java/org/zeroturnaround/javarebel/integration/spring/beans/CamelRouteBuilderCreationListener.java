package org.zeroturnaround.javarebel.integration.spring.beans;

import org.apache.camel.CamelContext;
import org.apache.camel.RoutesBuilder;
import org.springframework.beans.JrBeanCreationListener;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Adds the routes of each route builder bean created after the Camel context to that context, so
 * a route builder added on a reload takes effect.
 */
public class CamelRouteBuilderCreationListener implements JrBeanCreationListener {

  private final CamelContext context;

  public CamelRouteBuilderCreationListener(CamelContext context) {
    this.context = context;
  }

  public void beanCreated(String beanName, Object bean) {
    if (!(bean instanceof RoutesBuilder))
      return;
    try {
      context.addRoutes((RoutesBuilder) bean);
    }
    catch (Exception e) {
      LoggerFactory.getLogger(SpringBeansPlugin.class.getName()).error("Failed to add the routes of bean " + beanName, e);
    }
  }
}
