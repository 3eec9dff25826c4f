package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.util.Collection;
import java.util.Set;

import org.apache.webbeans.spi.ScannerService;
import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Added to OpenWebBeans' BeansDeployer by its processor: deploys single classes, groups of classes
 * and the beans.xml content again, and validates changed beans.
 */
public interface JrBeansDeployer {

  void __jrDeploySingleType(Class<?> implClass);

  void __jrDeployMultipleTypes(ScannerService scanner, Collection<?> implClasses);

  void __jrDeployXml(ScannerService scanner);

  void __jrSetClassListener(ClassEventListener listener);

  void __jrValidate(Set<?> changedComponents, Set<?> componentsWithInvalidInterceptorStack);
}
