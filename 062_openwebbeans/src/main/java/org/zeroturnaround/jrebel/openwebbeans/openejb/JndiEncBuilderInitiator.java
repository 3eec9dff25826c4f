package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Collection;
import java.util.Properties;

import org.apache.openejb.Injection;
import org.apache.openejb.OpenEJBException;
import org.apache.openejb.assembler.classic.JndiEncBuilder;
import org.apache.openejb.assembler.classic.JndiEncInfo;
import org.apache.openejb.loader.SystemInstance;

/**
 * Creates a JndiEncBuilder through whichever constructor the OpenEJB version has: older ones end
 * with the class loader, newer ones take the properties after it.
 */
public class JndiEncBuilderInitiator {

  public static JndiEncBuilder create(JndiEncInfo jndiEnc, Collection<Injection> injections, String transactionType, String moduleId,
      URI moduleUri, String uniqueId, ClassLoader classLoader) throws OpenEJBException {
    try {
      try {
        Constructor<JndiEncBuilder> c = JndiEncBuilder.class.getConstructor(JndiEncInfo.class, Collection.class, String.class,
            String.class, URI.class, String.class, ClassLoader.class, Properties.class);
        return c.newInstance(jndiEnc, injections, transactionType, moduleId, moduleUri, uniqueId, classLoader,
            SystemInstance.get().getProperties());
      }
      catch (NoSuchMethodException e) {
        Constructor<JndiEncBuilder> c = JndiEncBuilder.class.getConstructor(JndiEncInfo.class, Collection.class, String.class,
            String.class, URI.class, String.class, ClassLoader.class);
        return c.newInstance(jndiEnc, injections, transactionType, moduleId, moduleUri, uniqueId, classLoader);
      }
    }
    catch (InvocationTargetException e) {
      if (e.getCause() instanceof OpenEJBException) {
        throw (OpenEJBException) e.getCause();
      }
      throw new OpenEJBException(e.getCause());
    }
    catch (Exception e) {
      throw new OpenEJBException(e);
    }
  }
}
