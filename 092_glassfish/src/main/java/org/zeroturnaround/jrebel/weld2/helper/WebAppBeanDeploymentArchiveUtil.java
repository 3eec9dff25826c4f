package org.zeroturnaround.jrebel.weld2.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.Metadata;
import org.zeroturnaround.jrebel.core.weld.JrBeansXml;

/**
 * What the patched Weld 2+ bean deployment archive hands to the Weld-neutral change finder: the
 * names of its classes, and its beans.xml as a {@link JrBeansXml}.
 */
public class WebAppBeanDeploymentArchiveUtil {

  /** Adds the name of each class to the names. */
  public static void collectClassNames(Set<Class<?>> classes, Set<String> names) {
    for (Class<?> klass : classes) {
      if (klass != null)
        names.add(klass.getName());
    }
  }

  /** @return the discovery mode and the enabled classes of the beans.xml, or null for none. */
  public static JrBeansXml toJrBeansXml(BeansXml beansXml) {
    if (beansXml == null)
      return null;
    return new JrBeansXml(String.valueOf(beansXml.getBeanDiscoveryMode()),
        values(beansXml.getEnabledAlternativeClasses()), values(beansXml.getEnabledAlternativeStereotypes()),
        values(beansXml.getEnabledDecorators()), values(beansXml.getEnabledInterceptors()));
  }

  private static List<String> values(List<Metadata<String>> metadata) {
    List<String> values = new ArrayList<String>();
    if (metadata != null) {
      for (Metadata<String> m : metadata)
        values.add(m.getValue());
    }
    return values;
  }
}
