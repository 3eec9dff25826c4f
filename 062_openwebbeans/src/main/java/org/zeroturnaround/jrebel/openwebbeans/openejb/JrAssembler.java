package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.openejb.AppContext;
import org.apache.openejb.BeanContext;
import org.apache.openejb.Injection;
import org.apache.openejb.OpenEJBException;
import org.apache.openejb.assembler.classic.AppInfo;
import org.apache.openejb.assembler.classic.JndiBuilder;

/**
 * Added to OpenEJB's Assembler by AssemblerCBP, so the reloader can create and start new EJBs of a
 * running application.
 */
public interface JrAssembler {

  JrAssembler jrAssembler();

  JndiBuilder jrJndiBuilder();

  Properties jrProps();

  List<BeanContext> initEjbs(ClassLoader classLoader, AppInfo appInfo, AppContext appContext, Set<Injection> injections,
      List ears, String webappId) throws OpenEJBException;

  void startEjbs(boolean start, List<BeanContext> allDeployments) throws OpenEJBException;
}
