package org.springframework.beans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrComponentScanner;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ScannedClassManager;

/**
 * What a {@link JrDefaultListableBeanFactory} keeps for reloading its bean definitions: its
 * component scans and the classes they found.
 */
public class BeanFactoryData {

  private final List<JrComponentScanner> componentScanners = new CopyOnWriteArrayList<JrComponentScanner>();
  private final ScannedClassManager scannedClassManager = new ScannedClassManager();

  public List<JrComponentScanner> getComponentScanners() {
    return componentScanners;
  }

  public void addComponentScanner(JrComponentScanner scanner) {
    componentScanners.add(scanner);
  }

  public ScannedClassManager getScannedClassManager() {
    return scannedClassManager;
  }
}
