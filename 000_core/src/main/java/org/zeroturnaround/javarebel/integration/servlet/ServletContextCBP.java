package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.agent.AgentServletIntegration;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes a container's servlet context a {@link RebelServletContext}, served by its own
 * getRealPath and setAttribute: Tomcat's (and GlassFish's) ApplicationContext and its facade,
 * Jetty's ContextHandler.Context (7-11) and ServletContextHandler.ServletContextApi (12), Undertow's
 * ServletContextImpl. Where the context answers getRealPath itself, the path is answered from the
 * web folders of the application's rebel.xml ({@link AgentServletIntegration#getRealPath}).
 */
public class ServletContextCBP extends JavassistClassBytecodeProcessor {

  private final boolean realPath;

  /** @param realPath whether the class answers getRealPath itself (not through another context) */
  public ServletContextCBP(boolean realPath) {
    this.realPath = realPath;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
    if (realPath)
      ctClass.getDeclaredMethod("getRealPath", new CtClass[] { cp.get("java.lang.String") })
          .insertAfter("$_ = " + AgentServletIntegration.class.getName() + ".getRealPath(this, $1, $_);");
  }
}
