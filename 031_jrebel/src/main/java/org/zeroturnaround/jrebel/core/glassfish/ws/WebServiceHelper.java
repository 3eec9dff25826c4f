package org.zeroturnaround.jrebel.core.glassfish.ws;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrWebServicesDeployer;

/**
 * The reload state of one web services descriptor: the web services added while reloading, which
 * the deployer deploys and the web module starts, and the names of the endpoint classes that
 * reloaded, whose endpoints the servlet context listener registers again.
 */
public class WebServiceHelper implements ClassEventListener {

  private static final Logger log = LoggerFactory.getLogger("GlassFish");

  private final Object descriptor;

  private final Set newWebServices = Collections.synchronizedSet(new LinkedHashSet());

  private final Set reinitEndpointClasses = Collections.synchronizedSet(new HashSet());

  private final Set endpointClasses = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  private volatile Object deployer;

  public WebServiceHelper(Object webServicesDescriptor) {
    this.descriptor = webServicesDescriptor;
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));
  }

  public Set getNewWebServices() {
    return newWebServices;
  }

  public Set getReinitEndpointClasses() {
    return reinitEndpointClasses;
  }

  public void setWebServicesDeployer(Object deployer) {
    this.deployer = deployer;
  }

  public void addWebService(Object webService) {
    newWebServices.add(webService);
  }

  public void registerEndpointClass(Class endpointClass) {
    if (endpointClass != null)
      endpointClasses.add(endpointClass);
  }

  /** The endpoints of the descriptor (WebServicesDescriptor.getEndpoints). */
  public Collection getEndpoints() {
    try {
      Method m = descriptor.getClass().getMethod("getEndpoints");
      return (Collection) m.invoke(descriptor);
    }
    catch (Exception e) {
      log.error(e);
      return Collections.EMPTY_LIST;
    }
  }

  /** Deploys the web services added while reloading into the bundle. */
  public void jrRestore(Object bundleDescriptor) {
    if (deployer == null)
      return;
    Object[] services = newWebServices.toArray();
    for (int i = 0; i < services.length; i++)
      ((JrWebServicesDeployer) deployer).jrDeployWebService(services[i], bundleDescriptor);
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }

  public void onClassEvent(int eventType, Class klass) {
    if (endpointClasses.contains(klass))
      reinitEndpointClasses.add(klass.getName());
  }
}
