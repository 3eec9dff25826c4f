/*
 * Keeps the one JAXWSDeployer last passed to register so that realoadWebInf can redeploy JAX-WS
 * services through it later; before any register call it only logs and returns.
 */
package org.zeroturnaround.jrebel.integration.axis2;

import org.apache.axis2.jaxws.framework.JAXWSDeployer;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JaxWsReloader {
	private static final Logger LOG = LoggerFactory.getLogger("Axis2");
	private static JAXWSDeployer deployer;
	
	public static void register(JAXWSDeployer d) {
		deployer = d;
	}
	
	public static void realoadWebInf() {
		if(deployer == null) {
			LOG.trace("deployrer is null");
			return;
		}
		
		LOG.trace("reloading JAXWS services");
		
		// Called reflectively by method name, so the deployer's own redeploy step runs without any
		// other setup here.
		Util.invokeMethod(deployer, "deployServicesInWARClassPath");
	}
}
