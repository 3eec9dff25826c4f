package org.zeroturnaround.javarebel.integration.spring.beans;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.ApplicationContextCBP;

/**
 * The Spring beans integration: Spring's application contexts create a
 * {@link org.springframework.beans.JrDefaultListableBeanFactory}, whose beans are reloaded after
 * each class reload. The Spring-family plug-ins build on it and stay off where it is off
 * ({@code rebel.spring_plugin=false}); the patched Camel context logs under this class's name.
 */
public class SpringBeansPlugin implements Plugin {

  static final String[] APPLICATION_CONTEXTS = {
      "org.springframework.context.support.GenericApplicationContext",
      "org.springframework.context.support.AbstractRefreshableApplicationContext" };

  public void preinit() {
    IntegrationFactory.getInstance().addIntegrationProcessor(APPLICATION_CONTEXTS, new ApplicationContextCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.springframework.beans.factory.support.DefaultListableBeanFactory") != null;
  }

  public String getId() {
    return "spring_plugin";
  }

  public String getName() {
    return "Spring beans plugin";
  }

  public String getDescription() {
    return "Creates again the singletons whose classes were reloaded, reruns import registrars and tells the Spring-family plug-ins.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
