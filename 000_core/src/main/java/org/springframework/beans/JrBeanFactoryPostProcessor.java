package org.springframework.beans;

import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * A bean factory post processor that is run again, with the changed bean definitions, when the
 * bean definitions reload.
 */
public interface JrBeanFactoryPostProcessor {

  void jrPostProcessBeanFactory(ConfigurableListableBeanFactory factory, Map changedBeanDefinitions);
}
