package org.zeroturnaround.jrebel.core.weld.glassfish;

/**
 * GlassFish's WeldDeployer, giving access to the invocation manager's current invocation and
 * application environment (GlassfishWeldDeployerCBP).
 */
public interface JrGlassFishContextHelper {

  Object jrGetCurrent();

  void jrEnter(Object ctx);

  void jrExit(Object ctx);

  void jrPushAppEnvironment(Object env);

  void jrPopAppEnvironment();

  Object jrPeekAppEnvironment();
}
