/*
 * Lets an implementing object hold an OpenEJB EjbModule and report whether it is a webapp.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.apache.openejb.config.EjbModule;

public interface JrEjbJarInfo {

    public void setEjbModule(EjbModule ejbModule);

    public EjbModule getEjbModule();
    
    public boolean isWebapp();
}
